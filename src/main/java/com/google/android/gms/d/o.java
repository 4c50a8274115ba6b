package com.google.android.gms.d;

/**
 * Runs the continuation of {@link n} on the finished task and completes the next task with its
 * value or error; a canceled task cancels the next one.
 */
final class o implements Runnable {
    private final n b;
    private final g a;

    o(n owner, g task) {
        this.b = owner;
        this.a = task;
    }

    @Override
    public final void run() {
        if (this.a.c()) {
            this.b.c.f();
            return;
        }
        Object result;
        try {
            result = this.b.b.a(this.a);
        } catch (Exception exc) {
            this.b.c.a(exc);
            return;
        }
        this.b.c.a(result);
    }
}
