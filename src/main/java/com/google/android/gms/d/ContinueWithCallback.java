/*
 * Hands every finished task, whatever its outcome, to a ContinueWithDelivery on the executor,
 * which applies the continuation and settles the next task.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

final class ContinueWithCallback implements TaskCallback {
    final Continuation continuation;
    private final Executor executor;
    /**
     * Settled by the delivery, never by this class itself.
     */
    final TaskImpl next;

    public ContinueWithCallback(@NonNull Executor executor, @NonNull Continuation continuation, @NonNull TaskImpl taskImpl) {
        this.executor = executor;
        this.continuation = continuation;
        this.next = taskImpl;
    }

    @Override
    public final void onTaskFinished(@NonNull Task task) {
        this.executor.execute(new ContinueWithDelivery(this, task));
    }
}
