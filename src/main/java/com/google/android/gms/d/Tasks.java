/*
 * Blocks the calling thread until a Task finishes, then turns its outcome into a return value or
 * an exception, and separately builds an object holding a fixed set of collaborators from a
 * Context. Both await methods check the thread and arguments, return at once for an already
 * finished task, and otherwise register one BlockingListener for every outcome before waiting.
 * Every path then ends in getResult, which maps success, cancellation or failure to a value, a
 * CancellationException or an ExecutionException.
 */
package com.google.android.gms.d;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.internal.av;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.akl;
import com.google.android.gms.internal.ads.ako;
import com.google.android.gms.internal.ads.app;
import com.google.android.gms.internal.ads.apq;
import com.google.android.gms.internal.ads.aze;
import com.google.android.gms.internal.ads.azf;
import com.google.android.gms.internal.ads.bu;
import com.google.android.gms.internal.ads.ed;
import com.google.android.gms.internal.ads.ep;
import com.google.android.gms.internal.ads.er;
import com.google.android.gms.internal.ads.es;
import com.google.android.gms.internal.ads.et;
import com.google.android.gms.internal.ads.hc;
import com.google.android.gms.internal.ads.hd;
import com.google.android.gms.internal.ads.hf;
import com.google.android.gms.internal.ads.r;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@bu
public class Tasks {
    public final boolean j;
    public final aze e;
    public final hc b;
    public final r h;
    public final es f;
    public final et g;
    private android.arch.lifecycle.e l;
    public final hf i;
    public final akl a;
    public final er d;
    public final apq c;
    public final ed k;

    /**
     * j is always set to true and l starts null; every other field stores its argument unchanged.
     */
    private Tasks(akl a, hc b, apq c, er d, aze e, es f, et g, r h, hf i, ed k) {
        this.l = null;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = true;
        this.k = k;
    }

    /**
     * The same provider object is both passed, through b(), into the ep constructor and kept as
     * field k.
     */
    public static Tasks create(Context context) {
        av.C().a(context);
        ed provider = new com.google.a.b.a.j(context);
        return new Tasks(new ako(), new com.wang.avi.d(), new app(), new ep(context, provider.b()), new azf(),
                new com.google.firebase.analytics.a_2(), new com.google.firebase.analytics.b_2(),
                new com.google.android.gms.common.util.m(), new hd(), provider);
    }

    public static Object await(@NonNull Task task) throws InterruptedException, ExecutionException {
        // Fails before any blocking when called on the main thread, where waiting would stall the
        // UI.
        Preconditions.checkNotMainThread("Must not be called on the main application thread");
        Preconditions.checkNotNull(task, "Task must not be null");
        // A finished task needs no listener, so its outcome is read directly.
        if (task.isComplete()) {
            return getResult(task);
        }
        BlockingListener blockingListener = new BlockingListener();
        // The listeners use INLINE, so they run on whichever thread the Task dispatches them from,
        // and that call is what releases this waiting thread.
        addListeners(task, blockingListener);
        blockingListener.await();
        return getResult(task);
    }

    public static Object await(@NonNull Task task, long timeout, @NonNull TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        Preconditions.checkNotMainThread("Must not be called on the main application thread");
        Preconditions.checkNotNull(task, "Task must not be null");
        Preconditions.checkNotNull(timeUnit, "TimeUnit must not be null");
        if (task.isComplete()) {
            return getResult(task);
        }
        BlockingListener blockingListener = new BlockingListener();
        addListeners(task, blockingListener);
        // If the timed wait returns false, the task may still be running and a TimeoutException is
        // thrown; nothing here cancels the task.
        if (blockingListener.await(timeout, timeUnit)) {
            return getResult(task);
        }
        throw new TimeoutException("Timed out waiting for Task");
    }

    // Registers the listener for success, failure and cancellation on the calling thread.
    private static void addListeners(Task task, OutcomeListener listener) {
        task.addOnSuccessListener(TaskExecutors.INLINE, listener);
        task.addOnFailureListener(TaskExecutors.INLINE, listener);
        task.addOnCanceledListener(TaskExecutors.INLINE, listener);
    }

    /**
     * Success is checked before cancellation, and any other state counts as failure: the
     * ExecutionException's cause is getException(), which its annotation allows to be null.
     */
    private static Object getResult(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }
}
