/*
 * Creates threads through the platform's default factory. Each one gets the same fixed name, and
 * its work is wrapped in a PriorityRunnable built with the stored priority.
 */
package com.google.android.gms.common.util.a;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory;
    private final String name;
    private final int priority;

    public NamedThreadFactory(String name) {
        this(name, 0);
    }

    private NamedThreadFactory(String name, int priority) {
        this.defaultFactory = Executors.defaultThreadFactory();
        // A null name fails here, when the factory is built, rather than at the first newThread
        // call.
        this.name = Preconditions.checkNotNull(name, "Name must not be null");
        this.priority = 0;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(runnable, this.priority));
        newThread.setName(this.name);
        return newThread;
    }
}
