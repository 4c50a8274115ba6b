package com.google.android.gms.common.util.a;

import android.os.Process;

/**
 * Runs the wrapped runnable after setting the thread's priority.
 */
final class b_2 implements Runnable {
    private final Runnable a;
    private final int b;

    public b_2(Runnable runnable, int priority) {
        this.a = runnable;
        this.b = priority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(this.b);
        this.a.run();
    }
}
