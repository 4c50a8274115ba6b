/*
 * Calls the success listener for a successful task under the callback's lock, skipping it if the
 * listener was cleared in the meantime.
 */
package com.google.android.gms.d;

final class SuccessDelivery implements Runnable {
    private final SuccessCallback callback;
    private final Task task;

    SuccessDelivery(SuccessCallback owner, Task task) {
        this.callback = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.callback.lock) {
            if (this.callback.listener != null) {
                OnSuccessListener listener = this.callback.listener;
                this.task.getResult();
                listener.onSuccess();
            }
        }
    }
}
