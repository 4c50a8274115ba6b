/*
 * Queued on a task and invoked when it finishes. For a failed task it hands a FailureDelivery to
 * the executor, which calls the listener only if the listener is still set under the shared lock.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Forwards only failure: finished neither successfully nor by cancellation.
 */
final class FailureCallback implements TaskCallback {
    final Object lock = new Object();
    @GuardedBy("mLock")
    OnFailureListener listener;
    private final Executor executor;

    public FailureCallback(@NonNull Executor executor, @NonNull OnFailureListener onFailureListener) {
        this.executor = executor;
        this.listener = onFailureListener;
    }

    @Override
    public final void onTaskFinished(@NonNull Task task) {
        // Cancellation is excluded, so canceled tasks never reach failure listeners.
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // Executed after the lock is released, so the executor's work never starts while this
            // check holds it.
            this.executor.execute(new FailureDelivery(this, task));
        }
    }
}
