package com.google.android.gms.d;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One-shot latch: whichever of success, failure or cancel fires first releases all waiters; later
 * calls change nothing.
 */
final class l implements m {
    private final CountDownLatch a;

    private l() {
        this.a = new CountDownLatch(1);
    }

    l(byte b) {
        this();
    }

    @Override
    public final void a() {
        this.a.countDown();
    }

    @Override
    public final void b() {
        this.a.countDown();
    }

    @Override
    public final void c() {
        this.a.countDown();
    }

    /**
     * True if released before the timeout; false if time ran out.
     */
    public final boolean a(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return this.a.await(timeout, timeUnit);
    }

    public final void d() throws InterruptedException {
        this.a.await();
    }
}
