package com.google.android.gms.d;

/**
 * Delivers the cancellation callback only if the listener has not been cleared meanwhile.
 */
final class q implements Runnable {
    private final p a;

    q(p owner) {
        this.a = owner;
    }

    @Override
    public final void run() {
        synchronized (this.a.b) {
            if (this.a.c != null) {
                this.a.c.a();
            }
        }
    }
}
