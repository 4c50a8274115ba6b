package com.google.android.gms.d;

/**
 * Delivers the failure callback only if the listener has not been cleared meanwhile.
 */
final class u implements Runnable {
    private final t b;
    private final g a;

    u(t owner, g task) {
        this.b = owner;
        this.a = task;
    }

    @Override
    public final void run() {
        synchronized (this.b.b) {
            if (this.b.c != null) {
                this.b.c.b();
            }
        }
    }
}
