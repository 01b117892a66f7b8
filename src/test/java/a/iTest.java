package a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.junit.Test;

public class iTest {

    private final List<Runnable> queued = new ArrayList<Runnable>();
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable job) {
            queued.add(job);
        }
    };

    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
    }

    private static h<String, Integer> length() {
        return new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) {
                return task.e().length();
            }
        };
    }

    @Test
    public void continuationRunsOnItsExecutorWithTheResultOnce() {
        j<String> source = new j<String>();
        i<Integer> next = source.a().a(length(), executor, null);
        assertTrue(source.b("abc"));
        assertFalse(source.b("later"));
        assertFalse(next.b());
        runQueued();
        assertEquals("abc", source.a().e());
        assertEquals(Integer.valueOf(3), next.e());
        // Added after completion, a continuation is scheduled at once.
        i<Integer> late = source.a().a(length(), executor, null);
        assertFalse(late.b());
        runQueued();
        assertEquals(Integer.valueOf(3), late.e());
    }

    @Test
    public void errorsAndCancellationPassOn() {
        final Exception error = new Exception("boom");
        j<String> failing = new j<String>();
        i<Integer> thrown = failing.a().a(new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) throws Exception {
                throw error;
            }
        }, executor, null);
        i<Integer> cancelledByContinuation = failing.a().a(new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) {
                throw new CancellationException();
            }
        }, executor, null);
        failing.b("x");
        runQueued();
        assertTrue(thrown.d());
        assertSame(error, thrown.f());
        assertTrue(cancelledByContinuation.c());

        // b(continuation) runs only on success: an error and a cancellation are handed on.
        assertSame(error, i.<String>a(error).b(length()).f());
        j<String> cancelled = new j<String>();
        assertTrue(cancelled.c());
        assertTrue(cancelled.a().c() && cancelled.a().b(length()).c());
        assertTrue(i.g().c());
    }

    @Test
    public void cancelledTokenCancelsWithoutRunning() {
        e cancelled = new e() {
            @Override
            public boolean a() {
                return true;
            }
        };
        i<Integer> next = i.a("abc").a(new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) {
                throw new AssertionError("must not run");
            }
        }, executor, cancelled);
        runQueued();
        assertTrue(next.c());
        assertFalse(next.d());
    }

    @Test
    public void taskReturningContinuationTakesTheInnerOutcome() {
        final j<Integer> inner = new j<Integer>();
        i<Integer> next = i.a("abc").a(new h<String, i<Integer>>() {
            @Override
            public i<Integer> then(i<String> task) {
                return inner.a();
            }
        }, executor);
        runQueued();
        assertFalse(next.b());
        inner.b(7);
        assertEquals(Integer.valueOf(7), next.e());
    }
}
