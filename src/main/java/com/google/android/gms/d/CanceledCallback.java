/*
 * Forwards a task's cancellation to an OnCanceledListener through the given executor, with the
 * lock guarding the listener field.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class CanceledCallback implements TaskCallback {
    final Object lock = new Object();
    @GuardedBy("mLock")
    OnCanceledListener listener;
    private final Executor executor;

    public CanceledCallback(@NonNull Executor executor, @NonNull OnCanceledListener onCanceledListener) {
        this.executor = executor;
        this.listener = onCanceledListener;
    }

    @Override
    public final void onTaskFinished(@NonNull Task task) {
        if (task.isCanceled()) {
            synchronized (this.lock) {
                // A cleared listener means nothing is posted. CanceledDelivery checks again under
                // the same lock, since the listener may be cleared before the executor runs it.
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new CanceledDelivery(this));
        }
    }
}
