package com.google.android.gms.d;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * The task that {@link h} completes. Its outcome is set once; callbacks queued before or after
 * completion run once each when it is drained.
 */
final class aa extends g {
    private final Object a = new Object();
    private final y b = new y();
    @GuardedBy("mLock")
    private boolean c;
    // Written under the lock, read without it by c().
    private volatile boolean d;
    @GuardedBy("mLock")
    private Object e;
    @GuardedBy("mLock")
    private Exception f;

    @NonNull
    @Override
    public final g a(@NonNull Executor executor, @NonNull d onFailureListener) {
        this.b.a(new t(executor, onFailureListener));
        g();
        return this;
    }

    @NonNull
    @Override
    public final g a(@NonNull Executor executor, @NonNull e onSuccessListener) {
        this.b.a(new v(executor, onSuccessListener));
        g();
        return this;
    }

    @NonNull
    @Override
    public final g a(@NonNull Executor executor, @NonNull c onCompleteListener) {
        this.b.a(new r(executor, onCompleteListener));
        g();
        return this;
    }

    // Without an executor the completion listener runs on the main thread.
    @NonNull
    @Override
    public final g a(@NonNull c onCompleteListener) {
        return a(i.a, onCompleteListener);
    }

    @NonNull
    @Override
    public final g a(@NonNull Executor executor, @NonNull b_2 onCanceledListener) {
        this.b.a(new p(executor, onCanceledListener));
        g();
        return this;
    }

    /**
     * The continuation runs once this task finishes; the returned task gets its value or error.
     */
    @NonNull
    @Override
    public final g a(@NonNull Executor executor, @NonNull a_2 continuation) {
        aa next = new aa();
        this.b.a(new n(executor, continuation, next));
        g();
        return next;
    }

    // A failure that is an instance of cls, and unchecked, is thrown as it is.
    @Override
    public final Object a(@NonNull Class cls) {
        synchronized (this.a) {
            if (cls.isInstance(this.f) && this.f instanceof RuntimeException) {
                throw (RuntimeException) this.f;
            }
        }
        return d();
    }

    @Override
    public final boolean a() {
        synchronized (this.a) {
            return this.c;
        }
    }

    @Override
    public final boolean b() {
        synchronized (this.a) {
            return this.c && !this.d && this.f == null;
        }
    }

    @Override
    public final boolean c() {
        return this.d;
    }

    @Override
    public final Object d() {
        synchronized (this.a) {
            if (!this.c) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (this.d) {
                throw new CancellationException("Task is already canceled.");
            }
            if (this.f != null) {
                throw new RuntimeException(this.f);
            }
            return this.e;
        }
    }

    @Nullable
    @Override
    public final Exception e() {
        synchronized (this.a) {
            return this.f;
        }
    }

    public final void a(Object obj) {
        if (!b(obj)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean b(Object obj) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = obj;
        }
        this.b.a(this);
        return true;
    }

    public final void a(@NonNull Exception exc) {
        if (!b(exc)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean b(@NonNull Exception exc) {
        Preconditions.checkNotNull(exc, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.f = exc;
        }
        this.b.a(this);
        return true;
    }

    /**
     * Cancels the task unless it already finished; returns whether this call canceled it.
     */
    final boolean f() {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.d = true;
        }
        this.b.a(this);
        return true;
    }

    // Drains the queue at once if the task already finished, so late callbacks still run.
    private void g() {
        synchronized (this.a) {
            if (!this.c) {
                return;
            }
        }
        this.b.a(this);
    }
}
