package com.google.android.gms.d;

/**
 * Delivers the cancellation callback only if the listener has not been cleared meanwhile.
 */
final class CanceledDelivery implements Runnable {
    private final CanceledCallback callback;

    CanceledDelivery(CanceledCallback owner) {
        this.callback = owner;
    }

    @Override
    public final void run() {
        synchronized (this.callback.lock) {
            if (this.callback.listener != null) {
                this.callback.listener.onCanceled();
            }
        }
    }
}
