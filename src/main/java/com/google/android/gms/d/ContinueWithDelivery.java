package com.google.android.gms.d;

/**
 * Runs the continuation of {@link ContinueWithCallback} on the finished task and completes the next
 * task with its value or error; a canceled task cancels the next one.
 */
final class ContinueWithDelivery implements Runnable {
    private final ContinueWithCallback callback;
    private final Task task;

    ContinueWithDelivery(ContinueWithCallback owner, Task task) {
        this.callback = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.isCanceled()) {
            this.callback.next.tryCancel();
            return;
        }
        Object result;
        try {
            result = this.callback.continuation.then(this.task);
        } catch (Exception exc) {
            this.callback.next.setException(exc);
            return;
        }
        this.callback.next.setResult(result);
    }
}
