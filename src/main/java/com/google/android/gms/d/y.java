package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Queue of completion callbacks. It is created lazily and drained by one thread at a time.
 */
final class y {
    @GuardedBy("mLock")
    private boolean c;
    private final Object a = new Object();
    @GuardedBy("mLock")
    private Queue b;

    public final void a(@NonNull x callback) {
        synchronized (this.a) {
            if (this.b == null) {
                this.b = new ArrayDeque();
            }
            this.b.add(callback);
        }
    }

    // Only one caller drains at a time; each callback runs outside the lock.
    public final void a(@NonNull g task) {
        synchronized (this.a) {
            // Nothing queued yet, or another thread is already draining; that thread will pick up
            // new entries.
            if (this.b == null || this.c) {
                return;
            }
            this.c = true;
        }
        while (true) {
            x callback;
            synchronized (this.a) {
                // Polling under the lock lets callbacks be added concurrently while draining.
                callback = (x) this.b.poll();
                if (callback == null) {
                    // Clearing the flag in the same locked block as the empty check means no added
                    // callback is left undrained.
                    this.c = false;
                    return;
                }
            }
            callback.a(task);
        }
    }
}
