/*
 * Tests TaskRunner's queue and the BackgroundTask helper, using TimerTasks that append their name
 * to a shared log. The tests check that restart runs only the first queued task and drops the
 * rest. They check that a full queue drops extra tasks without an exception. They check that
 * BackgroundTask calls onPreExecute and then onPostExecute with doInBackground's result, and
 * passes null to onPostExecute when doInBackground throws.
 */
package app.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Future;

import org.junit.Test;

public class TaskRunnerTest {

    private static TimerTask recording(List<String> log, String name) {
        return new TimerTask() {
            @Override
            public void run() {
                // The add is locked on the log because the runner may call run on a thread other
                // than the test's.
                synchronized (log) { log.add(name); }
            }
        };
    }

    @Test
    public void restartRunsTheFirstQueuedTaskAndDropsTheRest() throws Exception {
        List<String> log = new ArrayList<>();
        try (TaskRunner runner = new TaskRunner()) {
            runner.submit(TaskType.OPEN, recording(log, "first"));
            runner.submit(TaskType.OPEN, recording(log, "second"));
            // restart gives a Future for the task it started, so the test can wait for that task
            // to end.
            Future<?> future = runner.restart();
            // Blocks until the first task has run, so the log is complete before it is read.
            future.get();
            // The second task was dropped by restart, so nothing is left to submit.
            assertNull(runner.submitNext());
            assertEquals(List.of("first"), log);
        }
    }

    @Test
    public void aFullQueueDropsExtraTasksSilently() {
        List<String> log = new ArrayList<>();
        try (TaskRunner runner = new TaskRunner(1)) {
            // 150 tasks are offered, but only 100 stay queued; the other 50 are dropped without an
            // exception.
            for (int i = 0; i < 150; i++) runner.submit(TaskType.LIST, recording(log, "t" + i));
            int queued = 0;
            while (runner.takeNext() != null) queued++;
            assertEquals(100, queued);
        }
    }

    @Test
    public void backgroundTaskHandsItsParameterAndResultOn() {
        List<String> log = new ArrayList<>();
        new BackgroundTask<Void, String, Integer>() {
            @Override protected Integer doInBackground(String param) { return param.length(); }
            @Override protected void onPreExecute() { log.add("pre"); }
            @Override protected void onPostExecute(Integer result) { log.add("post " + result); }
        }.executeWith("four");
        assertEquals(List.of("pre", "post 4"), log);
    }

    @Test
    public void aFailingBackgroundTaskDeliversNull() {
        List<Object> results = new ArrayList<>();
        new BackgroundTask<Void, String, Integer>() {
            @Override protected Integer doInBackground(String param) { throw new IllegalStateException(param); }
            @Override protected void onPreExecute() { }
            @Override protected void onPostExecute(Integer result) { results.add(result); }
        }.executeWith("boom");
        assertEquals(1, results.size());
        // The exception does not escape executeWith; onPostExecute is called exactly once, with
        // null.
        assertTrue(results.get(0) == null);
    }
}
