package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs the continuation on the given executor and feeds its outcome into the task it wraps.
 */
final class n implements x {
    final a_2 b;
    private final Executor a;
    final aa c;

    public n(@NonNull Executor executor, @NonNull a_2 continuation, @NonNull aa taskImpl) {
        this.a = executor;
        this.b = continuation;
        this.c = taskImpl;
    }

    @Override
    public final void a(@NonNull g task) {
        this.a.execute(new o(this, task));
    }
}
