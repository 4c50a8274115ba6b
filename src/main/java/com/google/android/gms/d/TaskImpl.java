/*
 * Holds one outcome (a result, an exception or a cancellation) under a single lock, plus a
 * TaskCallbackQueue of listener callbacks. Each add method enqueues a callback and then calls
 * flushIfComplete. Each setter marks the task complete under the lock and then flushes outside it,
 * so a callback added either before or after completion reaches a drain. continueWith chains a new
 * TaskImpl that is completed with the continuation's outcome.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * The task that {@link TaskCompletionSource} completes. Its outcome is set once; callbacks queued
 * before or after completion run once each when it is drained.
 */
final class TaskImpl extends Task {
    /**
     * Guards complete, result and exception; the queue uses its own lock, so flushing never holds
     * this one.
     */
    private final Object lock = new Object();
    private final TaskCallbackQueue callbacks = new TaskCallbackQueue();
    @GuardedBy("mLock")
    private boolean complete;
    // Written under the lock, read without it by isCanceled().
    private volatile boolean canceled;
    @GuardedBy("mLock")
    private Object result;
    @GuardedBy("mLock")
    private Exception exception;

    @NonNull
    @Override
    public final Task addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener onFailureListener) {
        // Enqueueing before checking completion closes the race. If the task completes between the
        // two steps, the setter's flush drains the callback; if it was already complete,
        // flushIfComplete does.
        this.callbacks.add(new FailureCallback(executor, onFailureListener));
        flushIfComplete();
        return this;
    }

    @NonNull
    @Override
    public final Task addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener onSuccessListener) {
        this.callbacks.add(new SuccessCallback(executor, onSuccessListener));
        flushIfComplete();
        return this;
    }

    @NonNull
    @Override
    public final Task addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener onCompleteListener) {
        this.callbacks.add(new CompleteCallback(executor, onCompleteListener));
        flushIfComplete();
        return this;
    }

    // Without an executor the completion listener runs on the main thread.
    @NonNull
    @Override
    public final Task addOnCompleteListener(@NonNull OnCompleteListener onCompleteListener) {
        return addOnCompleteListener(TaskExecutors.MAIN_THREAD, onCompleteListener);
    }

    @NonNull
    @Override
    public final Task addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener onCanceledListener) {
        this.callbacks.add(new CanceledCallback(executor, onCanceledListener));
        flushIfComplete();
        return this;
    }

    /**
     * The continuation runs once this task finishes; the returned task gets its value or error.
     */
    @NonNull
    @Override
    public final Task continueWith(@NonNull Executor executor, @NonNull Continuation continuation) {
        // The caller gets the new task, not this one; it finishes only when the continuation's
        // delivery runs.
        TaskImpl next = new TaskImpl();
        this.callbacks.add(new ContinueWithCallback(executor, continuation, next));
        flushIfComplete();
        return next;
    }

    // A failure that is an instance of cls, and unchecked, is thrown as it is.
    @Override
    public final Object getResult(@NonNull Class cls) {
        synchronized (this.lock) {
            // Example: with cls IllegalArgumentException and a stored IllegalArgumentException, it
            // is thrown unwrapped. A stored IOException falls through, and getResult wraps it in
            // RuntimeException. With no exception, isInstance(null) is false.
            if (cls.isInstance(this.exception) && this.exception instanceof RuntimeException) {
                throw (RuntimeException) this.exception;
            }
        }
        return getResult();
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // setResult(null) still counts as success; only cancellation or a stored exception
            // makes this false.
            return this.complete && !this.canceled && this.exception == null;
        }
    }

    @Override
    public final boolean isCanceled() {
        return this.canceled;
    }

    @Override
    public final Object getResult() {
        synchronized (this.lock) {
            // The order of checks decides the thrown type: an unfinished task first, then
            // cancellation, then a failure.
            if (!this.complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (this.canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            return this.result;
        }
    }

    @Nullable
    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    /**
     * Throws if an outcome is already set; trySetResult reports the same case as false.
     */
    public final void setResult(Object obj) {
        if (!trySetResult(obj)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean trySetResult(Object obj) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            // complete is set before the flush, so a concurrently added callback either is queued
            // before the drain or sees complete and flushes itself.
            this.complete = true;
            this.result = obj;
        }
        // Flushed outside the lock, so other threads can read the outcome while callbacks, which
        // may run inline, are still executing.
        this.callbacks.flush(this);
        return true;
    }

    public final void setException(@NonNull Exception exc) {
        if (!trySetException(exc)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean trySetException(@NonNull Exception exc) {
        // Null is rejected before the lock is taken, so a null exception never marks the task
        // complete.
        Preconditions.checkNotNull(exc, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exc;
        }
        this.callbacks.flush(this);
        return true;
    }

    /**
     * Cancels the task unless it already finished; returns whether this call canceled it.
     */
    final boolean tryCancel() {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            // A canceled task keeps result and exception null, so getException returns null for
            // it.
            this.complete = true;
            this.canceled = true;
        }
        this.callbacks.flush(this);
        return true;
    }

    // Drains the queue at once if the task already finished, so late callbacks still run.
    private void flushIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        // If another thread is already draining, flush returns at once and that thread picks up
        // the new callback.
        this.callbacks.flush(this);
    }
}
