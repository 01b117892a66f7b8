/*
 * Unit tests of the task type i, driven through its completion source j. A hand-run executor
 * queues every continuation, so each test decides when they run and can check state both before
 * and after. The tests cover one-time completion, continuations added late, errors, cancellation
 * by exception or by token, and continuations that return a task.
 */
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

    /**
     * Jobs given to executor wait here until runQueued; nothing runs on submission.
     */
    private final List<Runnable> queued = new ArrayList<Runnable>();
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable job) {
            queued.add(job);
        }
    };

    /**
     * Runs jobs in submission order until the list is empty, so jobs queued while others run are
     * run too.
     */
    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
    }

    /**
     * Maps a string result to its length, e.g. "abc" gives 3. It reads getResult, so it is only
     * used on tasks the test expects to succeed.
     */
    private static h<String, Integer> length() {
        return new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) {
                return task.getResult().length();
            }
        };
    }

    @Test
    public void continuationRunsOnItsExecutorWithTheResultOnce() {
        j<String> source = new j<String>();
        i<Integer> next = source.getTask().continueWith(length(), executor, null);
        assertTrue(source.trySetResult("abc"));
        // A second completion is expected to be refused, leaving "abc" as the result.
        assertFalse(source.trySetResult("later"));
        // Completing the source only queued the continuation; it has not run yet.
        assertFalse(next.isCompleted());
        runQueued();
        assertEquals("abc", source.getTask().getResult());
        assertEquals(Integer.valueOf(3), next.getResult());
        // Added after completion, a continuation is scheduled at once.
        i<Integer> late = source.getTask().continueWith(length(), executor, null);
        assertFalse(late.isCompleted());
        runQueued();
        assertEquals(Integer.valueOf(3), late.getResult());
    }

    @Test
    public void errorsAndCancellationPassOn() {
        final Exception error = new Exception("boom");
        j<String> failing = new j<String>();
        i<Integer> thrown = failing.getTask().continueWith(new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) throws Exception {
                // The same exception object is expected back from getError, not a wrapper.
                throw error;
            }
        }, executor, null);
        i<Integer> cancelledByContinuation = failing.getTask().continueWith(new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) {
                // This exception type is expected to cancel the next task rather than fault it.
                throw new CancellationException();
            }
        }, executor, null);
        // Both continuations were queued on completion and run together in the next runQueued.
        failing.trySetResult("x");
        runQueued();
        assertTrue(thrown.isFaulted());
        assertSame(error, thrown.getError());
        assertTrue(cancelledByContinuation.isCancelled());

        // onSuccess runs only on success: an error and a cancellation are handed on.
        assertSame(error, i.<String>forError(error).onSuccess(length()).getError());
        j<String> cancelled = new j<String>();
        assertTrue(cancelled.trySetCancelled());
        assertTrue(cancelled.getTask().isCancelled() && cancelled.getTask().onSuccess(length()).isCancelled());
        assertTrue(i.cancelled().isCancelled());
    }

    @Test
    public void cancelledTokenCancelsWithoutRunning() {
        e cancelled = new e() {
            @Override
            public boolean isCancellationRequested() {
                return true;
            }
        };
        // The token requests cancellation from the start. The body must never run, and the next
        // task is expected to be cancelled, not faulted.
        i<Integer> next = i.forResult("abc").continueWith(new h<String, Integer>() {
            @Override
            public Integer then(i<String> task) {
                throw new AssertionError("must not run");
            }
        }, executor, cancelled);
        runQueued();
        assertTrue(next.isCancelled());
        assertFalse(next.isFaulted());
    }

    @Test
    public void taskReturningContinuationTakesTheInnerOutcome() {
        final j<Integer> inner = new j<Integer>();
        i<Integer> next = i.forResult("abc").continueWithTask(new h<String, i<Integer>>() {
            @Override
            public i<Integer> then(i<String> task) {
                return inner.getTask();
            }
        }, executor);
        runQueued();
        // The continuation returned a task that is not complete yet, so next is expected to wait
        // for it.
        assertFalse(next.isCompleted());
        inner.trySetResult(7);
        // No queued jobs are run in between: the test expects next to hold 7 as soon as inner
        // completes.
        assertEquals(Integer.valueOf(7), next.getResult());
    }
}
