/*
 * Executor that runs each runnable synchronously on the calling thread, so any exception reaches
 * that caller.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

final class InlineExecutor implements Executor {
    InlineExecutor() {
    }

    @Override
    public final void execute(@NonNull Runnable runnable) {
        runnable.run();
    }
}
