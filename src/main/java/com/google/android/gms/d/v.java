package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Forwards only successful completion. A null listener means delivery is off.
 */
final class v implements x {
    final Object b = new Object();
    @GuardedBy("mLock")
    e c;
    private final Executor a;

    public v(@NonNull Executor executor, @NonNull e onSuccessListener) {
        this.a = executor;
        this.c = onSuccessListener;
    }

    @Override
    public final void a(@NonNull g task) {
        if (task.b()) {
            synchronized (this.b) {
                if (this.c == null) {
                    return;
                }
            }
            // Executed outside the lock, so a slow executor cannot block listener removal.
            this.a.execute(new w(this, task));
        }
    }
}
