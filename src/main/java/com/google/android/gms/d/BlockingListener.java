/*
 * Lets a caller block until a task reaches any outcome. Success, failure and cancellation all
 * release the same one-shot latch, so once any of them has fired, every later await returns at
 * once.
 */
package com.google.android.gms.d;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BlockingListener implements OutcomeListener {
    private final CountDownLatch latch;

    BlockingListener() {
        this.latch = new CountDownLatch(1);
    }

    @Override
    public final void onCanceled() {
        this.latch.countDown();
    }

    @Override
    public final void onFailure() {
        this.latch.countDown();
    }

    @Override
    public final void onSuccess() {
        this.latch.countDown();
    }

    /**
     * Returns false if the timeout passes before any outcome arrives, and true otherwise.
     */
    public final boolean await(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return this.latch.await(timeout, timeUnit);
    }

    public final void await() throws InterruptedException {
        this.latch.await();
    }
}
