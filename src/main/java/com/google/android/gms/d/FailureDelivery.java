/*
 * Calls the failure listener on the executor's thread while holding the callback's lock, so a
 * listener cleared before this runs is skipped.
 */
package com.google.android.gms.d;

final class FailureDelivery implements Runnable {
    private final FailureCallback callback;
    private final Task task;

    FailureDelivery(FailureCallback owner, Task task) {
        this.callback = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.callback.lock) {
            if (this.callback.listener != null) {
                this.callback.listener.onFailure();
            }
        }
    }
}
