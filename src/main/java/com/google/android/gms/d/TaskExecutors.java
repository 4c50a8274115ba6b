/*
 * Shared executors: one posting to the main thread, one running inline.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor MAIN_THREAD = new MainThreadExecutor();
    static final Executor INLINE = new InlineExecutor();
}
