package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Forwards only cancellation. Clearing the listener under the lock stops later delivery.
 */
final class p implements x {
    final Object b = new Object();
    @GuardedBy("mLock")
    b_2 c;
    private final Executor a;

    public p(@NonNull Executor executor, @NonNull b_2 onCanceledListener) {
        this.a = executor;
        this.c = onCanceledListener;
    }

    @Override
    public final void a(@NonNull g task) {
        // Ignored unless the task was canceled.
        if (task.c()) {
            synchronized (this.b) {
                if (this.c == null) {
                    return;
                }
            }
            // Runs outside the lock; the runnable checks the listener again before calling it.
            this.a.execute(new q(this));
        }
    }
}
