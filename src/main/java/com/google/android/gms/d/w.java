package com.google.android.gms.d;

/**
 * Delivers the success callback, reading the result first, while holding the owner's lock.
 */
final class w implements Runnable {
    private final v b;
    private final g a;

    w(v owner, g task) {
        this.b = owner;
        this.a = task;
    }

    @Override
    public final void run() {
        synchronized (this.b.b) {
            if (this.b.c != null) {
                e listener = this.b.c;
                this.a.d();
                listener.c();
            }
        }
    }
}
