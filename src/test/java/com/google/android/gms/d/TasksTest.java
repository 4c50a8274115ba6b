package com.google.android.gms.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.util.a.a_2;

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
        AtomicReference<Object> out = new AtomicReference<>();
        Thread thread = new a_2("tasks").newThread(() -> {
            try {
                out.set(call.call());
            } catch (Exception ex) {
                out.set(ex);
            }
        });
        assertEquals("tasks", thread.getName());
        thread.start();
        whileWaiting.run();
        thread.join(10000);
        assertFalse(thread.isAlive());
        return out.get();
    }

    @Test
    public void producerCompletesTaskThatAnotherThreadWaitsFor() throws Exception {
        h producer = new h();
        Object got = offMain(() -> k.a(producer.a()), () -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            assertTrue(producer.b("done"));
        });
        assertEquals("done", got);
        assertTrue(k.a(RuntimeEnvironment.getApplication()).j);
    }

    @Test
    public void resultIsSetOnceAndFirstKept() {
        h producer = new h();
        assertTrue(producer.b("first"));
        assertFalse(producer.b("second"));
        assertFalse(producer.b(new IOException("late")));
        assertThrows(IllegalStateException.class, () -> producer.a("third"));
        g task = producer.a();
        assertTrue(task.a() && task.b());
        assertEquals("first", task.d());
        assertNull(task.e());
    }

    @Test
    public void waitingGivesResultFailureCancelOrTimeout() throws Exception {
        g pending = new h().a();
        assertThrows(IllegalStateException.class, () -> k.a(pending));
        h ok = new h();
        assertEquals(7, offMain(() -> k.a(ok.a(), 10, TimeUnit.SECONDS), () -> ok.a((Object) 7)));
        IOException fault = new IOException("broken");
        h failing = new h();
        failing.a(fault);
        Object thrown = offMain(() -> k.a(failing.a()), () -> { });
        assertTrue(thrown instanceof ExecutionException);
        assertSame(fault, ((ExecutionException) thrown).getCause());
        aa canceled = new aa();
        assertTrue(canceled.f());
        assertTrue(offMain(() -> k.a(canceled), () -> { }) instanceof CancellationException);
        assertTrue(offMain(() -> k.a(pending, 50, TimeUnit.MILLISECONDS), () -> { })
                instanceof TimeoutException);
    }

    @Test
    public void listenersBeforeAndAfterCompletionFireOnce() {
        int[] n = new int[4];
        h producer = new h();
        g task = producer.a();
        task.a(i.b, (e) () -> n[0]++);
        task.a(i.b, (d) () -> n[1]++);
        task.a((c) () -> n[2]++);
        producer.b("x");
        task.a(i.b, (e) () -> n[0]++);
        producer.b("y");
        assertEquals(0, n[2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, n[0]);
        assertEquals(0, n[1]);
        assertEquals(1, n[2]);

        h failing = new h();
        failing.a(new IOException("no"));
        failing.a().a(i.b, (d) () -> n[1]++).a(i.b, (e) () -> n[0]++);
        aa canceled = new aa();
        canceled.a(i.b, (b_2) () -> n[3]++).a(i.b, (d) () -> n[1]++);
        canceled.f();
        assertFalse(canceled.f());
        assertEquals(2, n[0]);
        assertEquals(1, n[1]);
        assertEquals(1, n[3]);
    }

    @Test
    public void continuationValueOrErrorReachesNextTask() {
        h producer = new h();
        g next = producer.a().a(i.b, t -> t.d() + "!");
        g failed = producer.a().a(i.b, t -> {
            throw new IOException("in continuation");
        });
        assertFalse(next.a());
        producer.b("v");
        assertEquals("v!", next.d());
        assertEquals("in continuation", failed.e().getMessage());
    }
}
