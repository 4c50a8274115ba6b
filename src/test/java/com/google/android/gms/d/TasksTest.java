/*
 * Checks one-shot task completion, blocking waits, listeners and continuations under Robolectric.
 * Blocking waits run through offMain, which starts a worker thread for the call while the test
 * thread completes the task, then joins it. Listeners given TaskExecutors.INLINE fire at once, but
 * one added without an executor only fires once the main looper is idled, so the order of
 * completion, idling and assertions matters.
 */
package com.google.android.gms.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.util.a.NamedThreadFactory;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    // Runs the call on a background thread made by the app's thread factory; returns its result or
    // what it threw.
    private static Object offMain(Callable<Object> call, Runnable whileWaiting) throws Exception {
        // Holds either the call's result or the exception it threw. The caller reads it after
        // join, so one return value covers both outcomes.
        AtomicReference<Object> out = new AtomicReference<>();
        Thread thread = new NamedThreadFactory("tasks").newThread(() -> {
            try {
                out.set(call.call());
            } catch (Exception ex) {
                // The exception is stored rather than rethrown, so callers can assert on its type
                // and cause.
                out.set(ex);
            }
        });
        assertEquals("tasks", thread.getName());
        thread.start();
        // Runs on the test thread after the worker has started, so it can complete a task that the
        // worker is already waiting on.
        whileWaiting.run();
        // The join is bounded at 10 seconds, and the isAlive check turns a waiter that never wakes
        // into a failure instead of a hung test.
        thread.join(10000);
        assertFalse(thread.isAlive());
        return out.get();
    }

    @Test
    public void producerCompletesTaskThatAnotherThreadWaitsFor() throws Exception {
        TaskCompletionSource producer = new TaskCompletionSource();
        Object got = offMain(() -> Tasks.await(producer.getTask()), () -> {
            try {
                // The 100 ms pause gives the worker time to block in await before the result
                // arrives.
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            assertTrue(producer.trySetResult("done"));
        });
        assertEquals("done", got);
        assertTrue(Tasks.create(RuntimeEnvironment.getApplication()).j);
    }

    @Test
    public void resultIsSetOnceAndFirstKept() {
        TaskCompletionSource producer = new TaskCompletionSource();
        assertTrue(producer.trySetResult("first"));
        // Only the first completion counts: later trySet calls return false, and setResult throws
        // instead.
        assertFalse(producer.trySetResult("second"));
        assertFalse(producer.trySetException(new IOException("late")));
        assertThrows(IllegalStateException.class, () -> producer.setResult("third"));
        Task task = producer.getTask();
        assertTrue(task.isComplete() && task.isSuccessful());
        assertEquals("first", task.getResult());
        assertNull(task.getException());
    }

    @Test
    public void waitingGivesResultFailureCancelOrTimeout() throws Exception {
        Task pending = new TaskCompletionSource().getTask();
        // Awaiting on the main thread throws IllegalStateException even though the task is still
        // pending, which is why every other wait goes through offMain.
        assertThrows(IllegalStateException.class, () -> Tasks.await(pending));
        TaskCompletionSource ok = new TaskCompletionSource();
        assertEquals(7, offMain(() -> Tasks.await(ok.getTask(), 10, TimeUnit.SECONDS), () -> ok.setResult(7)));
        IOException fault = new IOException("broken");
        TaskCompletionSource failing = new TaskCompletionSource();
        failing.setException(fault);
        // A failed task makes await throw ExecutionException whose cause is the very IOException
        // given to setException.
        Object thrown = offMain(() -> Tasks.await(failing.getTask()), () -> { });
        assertTrue(thrown instanceof ExecutionException);
        assertSame(fault, ((ExecutionException) thrown).getCause());
        TaskImpl canceled = new TaskImpl();
        assertTrue(canceled.tryCancel());
        assertTrue(offMain(() -> Tasks.await(canceled), () -> { }) instanceof CancellationException);
        // pending never completes, so the 50 ms timed wait ends in TimeoutException.
        assertTrue(offMain(() -> Tasks.await(pending, 50, TimeUnit.MILLISECONDS), () -> { })
                instanceof TimeoutException);
    }

    @Test
    public void listenersBeforeAndAfterCompletionFireOnce() {
        // Counters, in order, for success, failure, complete and canceled callbacks.
        int[] n = new int[4];
        TaskCompletionSource producer = new TaskCompletionSource();
        Task task = producer.getTask();
        task.addOnSuccessListener(TaskExecutors.INLINE, () -> n[0]++);
        task.addOnFailureListener(TaskExecutors.INLINE, () -> n[1]++);
        // No executor is given, so this listener is queued on the main looper and n[2] stays 0
        // until the idle below.
        task.addOnCompleteListener(() -> n[2]++);
        producer.trySetResult("x");
        // Added after completion, it still fires once at once, bringing n[0] to 2; the ignored "y"
        // result fires nothing again.
        task.addOnSuccessListener(TaskExecutors.INLINE, () -> n[0]++);
        producer.trySetResult("y");
        assertEquals(0, n[2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, n[0]);
        assertEquals(0, n[1]);
        assertEquals(1, n[2]);

        TaskCompletionSource failing = new TaskCompletionSource();
        failing.setException(new IOException("no"));
        // On a task that has already failed, only the failure listener fires (n[1] becomes 1), and
        // the add call returns the task so the next listener can be chained.
        failing.getTask().addOnFailureListener(TaskExecutors.INLINE, () -> n[1]++)
                .addOnSuccessListener(TaskExecutors.INLINE, () -> n[0]++);
        TaskImpl canceled = new TaskImpl();
        // Cancelling fires the canceled listener but not the failure one, so n[1] stays at 1.
        canceled.addOnCanceledListener(TaskExecutors.INLINE, () -> n[3]++)
                .addOnFailureListener(TaskExecutors.INLINE, () -> n[1]++);
        canceled.tryCancel();
        assertFalse(canceled.tryCancel());
        assertEquals(2, n[0]);
        assertEquals(1, n[1]);
        assertEquals(1, n[3]);
    }

    @Test
    public void continuationValueOrErrorReachesNextTask() {
        TaskCompletionSource producer = new TaskCompletionSource();
        // The continuation runs inline when producer completes, so "v" becomes "v!" in next.
        Task next = producer.getTask().continueWith(TaskExecutors.INLINE, t -> t.getResult() + "!");
        // An exception thrown inside a continuation becomes the failure of the task that
        // continueWith returns.
        Task failed = producer.getTask().continueWith(TaskExecutors.INLINE, t -> {
            throw new IOException("in continuation");
        });
        assertFalse(next.isComplete());
        producer.trySetResult("v");
        assertEquals("v!", next.getResult());
        assertEquals("in continuation", failed.getException().getMessage());
    }
}
