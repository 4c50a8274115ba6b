/*
 * Runs on the callback's executor and calls the completion listener, checking under the callback's
 * lock that the listener has not been cleared meanwhile.
 */
package com.google.android.gms.d;

final class CompleteDelivery implements Runnable {
    private final CompleteCallback callback;
    private final Task task;

    CompleteDelivery(CompleteCallback owner, Task task) {
        this.callback = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.callback.lock) {
            if (this.callback.listener != null) {
                this.callback.listener.onComplete();
            }
        }
    }
}
