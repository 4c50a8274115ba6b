package com.google.android.gms.d;

/**
 * Invokes the completion listener whatever the outcome, rechecking under the lock that it is still
 * set.
 */
final class s implements Runnable {
    private final r b;
    private final g a;

    s(r owner, g task) {
        this.b = owner;
        this.a = task;
    }

    @Override
    public final void run() {
        synchronized (this.b.b) {
            if (this.b.c != null) {
                this.b.c.a();
            }
        }
    }
}
