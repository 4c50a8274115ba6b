/*
 * FIFO of TaskCallbacks that flush runs against a finished Task. add and flush share one lock, and
 * flush drops it around each callback, so callbacks added mid-drain run in the same drain.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class TaskCallbackQueue {
    @GuardedBy("mLock")
    private boolean draining;
    private final Object lock = new Object();
    @GuardedBy("mLock")
    private Queue queue;

    public final void add(@NonNull TaskCallback callback) {
        synchronized (this.lock) {
            // The queue is created on the first add, so a flush before any add returns at once.
            if (this.queue == null) {
                this.queue = new ArrayDeque();
            }
            this.queue.add(callback);
        }
    }

    // Only one caller drains at a time; each callback runs outside the lock.
    public final void flush(@NonNull Task task) {
        synchronized (this.lock) {
            if (this.queue == null || this.draining) {
                return;
            }
            // A concurrent or nested flush sees this flag and returns, leaving the active drainer
            // to run everything queued.
            this.draining = true;
        }
        while (true) {
            TaskCallback callback;
            synchronized (this.lock) {
                callback = (TaskCallback) this.queue.poll();
                if (callback == null) {
                    this.draining = false;
                    return;
                }
            }
            callback.onTaskFinished(task);
        }
    }
}
