package com.google.android.gms.d;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class r implements x {
    final Object b = new Object();
    @GuardedBy("mLock")
    c c;
    private final Executor a;

    public r(@NonNull Executor executor, @NonNull c onCompleteListener) {
        this.a = executor;
        this.c = onCompleteListener;
    }

    @Override
    public final void a(@NonNull g task) {
        synchronized (this.b) {
            if (this.c == null) {
                return;
            }
        }
        this.a.execute(new s(this, task));
    }
}
