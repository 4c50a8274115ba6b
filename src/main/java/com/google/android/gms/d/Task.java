/*
 * Abstract asynchronous result: subclasses report whether it is complete, successful or canceled,
 * expose its value or exception, and accept success and failure listeners run through a chosen
 * Executor. The continuation, completion and cancellation hooks here only throw
 * UnsupportedOperationException, so a subclass must override whichever of them its callers use.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

public abstract class Task {
    @NonNull
    public abstract Task addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener onFailureListener);

    @NonNull
    public abstract Task addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener onSuccessListener);

    public abstract Object getResult(@NonNull Class cls);

    // Whether the task has finished.
    public abstract boolean isComplete();

    // Whether the task finished successfully.
    public abstract boolean isSuccessful();

    // Whether the task was canceled.
    public abstract boolean isCanceled();

    // The result of the task.
    public abstract Object getResult();

    // The failure of the task, if any.
    @Nullable
    public abstract Exception getException();

    @NonNull
    public Task continueWith(@NonNull Executor executor, @NonNull Continuation continuation) {
        throw new UnsupportedOperationException("continueWith is not implemented");
    }

    @NonNull
    public Task addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener onCompleteListener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    @NonNull
    public Task addOnCompleteListener(@NonNull OnCompleteListener onCompleteListener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    /**
     * Tasks.addListeners calls this on every await of an unfinished task, so a Task handed to
     * Tasks.await needs an override here.
     */
    @NonNull
    public Task addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener onCanceledListener) {
        throw new UnsupportedOperationException("addOnCanceledListener is not implemented");
    }
}
