package com.google.android.gms.d;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

/**
 * Asynchronous task. Listener registration returns the task so calls can be chained.
 */
public abstract class g {
    @NonNull
    public abstract g a(@NonNull Executor executor, @NonNull d onFailureListener);

    @NonNull
    public abstract g a(@NonNull Executor executor, @NonNull e onSuccessListener);

    public abstract Object a(@NonNull Class cls);

    // Whether the task has finished.
    public abstract boolean a();

    // Whether the task finished successfully.
    public abstract boolean b();

    // Whether the task was canceled.
    public abstract boolean c();

    // The result of the task.
    public abstract Object d();

    // The failure of the task, if any.
    @Nullable
    public abstract Exception e();

    /**
     * Subclasses that support continuations override this; the base always throws.
     */
    @NonNull
    public g a(@NonNull Executor executor, @NonNull a_2 continuation) {
        throw new UnsupportedOperationException("continueWith is not implemented");
    }

    /**
     * The base always throws; subclasses must override to accept completion listeners.
     */
    @NonNull
    public g a(@NonNull Executor executor, @NonNull c onCompleteListener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    @NonNull
    public g a(@NonNull c onCompleteListener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    /**
     * The base always throws; subclasses must override to accept cancellation listeners.
     */
    @NonNull
    public g a(@NonNull Executor executor, @NonNull b_2 onCanceledListener) {
        throw new UnsupportedOperationException("addOnCanceledListener is not implemented");
    }
}
