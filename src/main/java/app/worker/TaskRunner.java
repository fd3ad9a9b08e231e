package app.worker;

import java.io.Closeable;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Bounded background task queue/executor which allows submission, cancellation, and
 * restart of queued tasks.
 */
public class TaskRunner implements Closeable {

    private final ExecutorService executor;
    /**
     * Holds at most 100 items. add throws on a full queue, and enqueue swallows that, so extra
     * items are dropped silently.
     */
    private final BlockingQueue<TaskItem> queue = new ArrayBlockingQueue<>(100);
    private Future<?> current = null;

    public TaskRunner() {
        this(2);
    }

    public TaskRunner(int threadCount) {
        // Zero or negative counts also fall back to a single thread.
        if (threadCount <= 1) {
            executor = Executors.newSingleThreadExecutor();
        } else {
            executor = Executors.newFixedThreadPool(threadCount);
        }
    }

    /** Returns whether the current task, if any, has not yet finished or been cancelled. */
    public boolean isRunning() {
        try {
            if (current == null) { return false; }
            if (!current.isDone() && !current.isCancelled()) { return true; }
        } catch (Exception e) {
        }
        return false;
    }

    /** Cancels any current task and starts the next queued task. */
    public Future<?> restart() {
        try {
            cancelCurrent();
            return submitNext();
        } catch (Exception e) {
            return null;
        }
    }

    /** Submits the next queued task, if the current one has finished or been cancelled. */
    public Future<?> submitNext() {
        try {
            // After shutdown nothing is submitted, and pending items are discarded.
            if (executor.isShutdown()) { clearQueue(); return null; }
            // While a task is still running the queue is left untouched and null is returned.
            if (current != null && isRunning()) { return null; }
            TaskItem taskItem = takeNext();
            if ((taskItem == null) || (taskItem.task == null)) { return null; }
            cancelCurrent();
            // cancelAll also empties the queue, so only the item just taken runs and everything
            // else queued is dropped.
            cancelAll();
            if (taskItem.type == TaskType.LIST) { clearQueue(); }
            // Cleared before submitting, so a rejected submission leaves no stale future.
            current = null;
            current = executor.submit(taskItem.task);
            return current;
        } catch (Exception e) {
            cancelCurrent();
            current = null;
            return null;
        }
    }

    /** Cancels and clears the currently submitted task, if any. */
    public void cancelCurrent() {
        try {
            if (executor.isShutdown()) { clearQueue(); return; }
            if (current == null) { return; }

            // The task gets up to 200 ms to finish on its own before cancel(true) interrupts it.
            waitForCurrent(200);
            try {
                current.notify();
            } catch (Exception e2) {
            }
            current.cancel(true);
            if (!current.isCancelled() && !current.isDone()) {
                current.wait(300);
            }
        } catch (Exception e) {
        } finally {
            // Always forgotten afterwards, even if cancelling or waiting failed.
            current = null;
        }
    }

    /** Waits up to {@code timeout} milliseconds for the current task to complete; returns success. */
    public boolean waitForCurrent(long timeout) {
        try {
            if (current == null) { return false; }
            // A timeout, cancellation, interruption or task exception all return false.
            current.get(timeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Adds {@code taskItem} to the task queue. */
    public void enqueue(TaskItem taskItem) {
        if (taskItem == null) { return; }
        try {
            queue.add(taskItem);
        } catch (Exception e) {
        }
    }

    @Override
    public void close() {
        cancelAll();
        executor.shutdown();
    }

    /** Submits {@code task} with the specified task type. */
    public void submit(TaskType taskType, TimerTask task) {
        if (task == null) { return; }
        try {
            TaskItem taskItem = new TaskItem();
            taskItem.type = taskType;
            taskItem.task = task;
            enqueue(taskItem);
        } catch (Exception e) {
        }
    }

    /** Cancels the current task and clears the task queue. */
    public void cancelAll() {
        cancelCurrent();
        clearQueue();
    }

    /** Clears the task queue and resets the current task. */
    public void clearQueue() {
        try {
            current = null;
            queue.clear();
        } catch (Exception e) {
        }
    }

    /** Takes the next task item from the queue, or null. */
    public TaskItem takeNext() {
        try {
            // The size check keeps take() from blocking on an empty queue.
            if (queue.size() <= 0) { return null; }
            TaskItem item = queue.take();
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
