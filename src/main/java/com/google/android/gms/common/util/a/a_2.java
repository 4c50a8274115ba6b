package com.google.android.gms.common.util.a;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that wraps each runnable with the configured priority and gives every thread the
 * same fixed name.
 */
public final class a_2 implements ThreadFactory {
    private final ThreadFactory c;
    private final String a;
    private final int b;

    public a_2(String str) {
        this(str, 0);
    }

    private a_2(String str, int i) {
        this.c = Executors.defaultThreadFactory();
        this.a = Preconditions.checkNotNull(str, "Name must not be null");
        // Priority is always zero here; the constructor argument is ignored.
        this.b = 0;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.c.newThread(new b_2(runnable, this.b));
        newThread.setName(this.a);
        return newThread;
    }
}
