package com.google.android.gms.d;

import android.support.annotation.NonNull;

/**
 * Producer side of a task: the owner sets the result or failure, consumers see only the task.
 */
public final class h {
    private final aa a = new aa();

    @NonNull
    public final g a() {
        return this.a;
    }

    /**
     * Returns whether this call set the result; a task already finished keeps its outcome.
     */
    public final boolean b(Object obj) {
        return this.a.b(obj);
    }

    public final void a(Object obj) {
        this.a.a(obj);
    }

    public final void a(@NonNull Exception exc) {
        this.a.a(exc);
    }

    /**
     * Returns whether this call set the failure, without throwing if already finished.
     */
    public final boolean b(@NonNull Exception exc) {
        return this.a.b(exc);
    }
}
