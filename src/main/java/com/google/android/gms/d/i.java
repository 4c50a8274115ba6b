package com.google.android.gms.d;

import java.util.concurrent.Executor;

public final class i {
    /**
     * Runs callbacks on the main thread.
     */
    public static final Executor a = new j();
    /**
     * Runs callbacks inline on whichever thread completes the task.
     */
    static final Executor b = new z();
}
