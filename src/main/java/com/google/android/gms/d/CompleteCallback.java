/*
 * A queued TaskCallback that passes every finished task, whatever its outcome, to a
 * CompleteDelivery on the given executor; the delivery checks the listener again under the shared
 * lock before calling it.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class CompleteCallback implements TaskCallback {
    final Object lock = new Object();
    @GuardedBy("mLock")
    OnCompleteListener listener;
    private final Executor executor;

    public CompleteCallback(@NonNull Executor executor, @NonNull OnCompleteListener onCompleteListener) {
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    @Override
    public final void onTaskFinished(@NonNull Task task) {
        synchronized (this.lock) {
            // A null listener turns delivery off, and the delivery repeats this check.
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new CompleteDelivery(this, task));
    }
}
