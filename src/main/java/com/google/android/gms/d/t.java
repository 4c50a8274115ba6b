package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Forwards only failure: finished neither successfully nor by cancellation.
 */
final class t implements x {
    final Object b = new Object();
    @GuardedBy("mLock")
    d c;
    private final Executor a;

    public t(@NonNull Executor executor, @NonNull d onFailureListener) {
        this.a = executor;
        this.c = onFailureListener;
    }

    @Override
    public final void a(@NonNull g task) {
        // Cancellation is excluded, so canceled tasks never reach failure listeners.
        if (!task.b() && !task.c()) {
            synchronized (this.b) {
                if (this.c == null) {
                    return;
                }
            }
            this.a.execute(new u(this, task));
        }
    }
}
