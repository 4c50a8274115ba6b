/*
 * Posts a SuccessDelivery to the executor only for successful tasks, and only while the listener,
 * guarded by the lock, is still set.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class SuccessCallback implements TaskCallback {
    final Object lock = new Object();
    @GuardedBy("mLock")
    OnSuccessListener listener;
    private final Executor executor;

    public SuccessCallback(@NonNull Executor executor, @NonNull OnSuccessListener onSuccessListener) {
        this.executor = executor;
        this.listener = onSuccessListener;
    }

    @Override
    public final void onTaskFinished(@NonNull Task task) {
        if (task.isSuccessful()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // The lock is released before posting, so the delivery must check the listener again.
            this.executor.execute(new SuccessDelivery(this, task));
        }
    }
}
