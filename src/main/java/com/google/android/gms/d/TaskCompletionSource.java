/*
 * Producer side of a task: owns one TaskImpl, hands it out typed as Task, and settles it with a
 * result or an exception.
 */
package com.google.android.gms.d;

import android.support.annotation.NonNull;

public final class TaskCompletionSource {
    private final TaskImpl task = new TaskImpl();

    @NonNull
    public final Task getTask() {
        return this.task;
    }

    /**
     * The try variants return TaskImpl's boolean answer; the plain setters return nothing.
     */
    public final boolean trySetResult(Object obj) {
        return this.task.trySetResult(obj);
    }

    public final void setResult(Object obj) {
        this.task.setResult(obj);
    }

    public final void setException(@NonNull Exception exc) {
        this.task.setException(exc);
    }

    public final boolean trySetException(@NonNull Exception exc) {
        return this.task.trySetException(exc);
    }
}
