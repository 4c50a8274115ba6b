/*
 * Used by NamedThreadFactory so that each new thread sets its own priority before running its
 * work.
 */
package com.google.android.gms.common.util.a;

import android.os.Process;

/**
 * Runs the wrapped runnable after setting the thread's priority.
 */
final class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public final void run() {
        // This acts on the calling thread, so it must run here rather than in the constructor.
        Process.setThreadPriority(this.priority);
        this.runnable.run();
    }
}
