package app.worker;

import java.util.TimerTask;

/**
 * App-wide busy state: while a folder or file is being opened the lists ignore touches, and the
 * open work itself runs on one shared TaskRunner.
 */
public class InteractionLock {
	private static final TaskRunner runner = new TaskRunner();
	private static volatile boolean locked = false;

	private InteractionLock() {
	}

	public static void acquire() {
		locked = true;
	}

	public static void release() {
		locked = false;
	}

	public static boolean isLocked() {
		return locked;
	}

	/** Queues a task; start runs it. */
	public static void add(TaskType type, TimerTask task) {
		runner.submit(type, task);
	}

	/** Cancels what runs and starts the first queued task. */
	public static void start() {
		runner.restart();
	}

	/** Queues the task and starts it at once. */
	public static void runTask(TaskType type, TimerTask task) {
		add(type, task);
		start();
	}

	/** Cancels the running task, empties the queue and clears the lock. */
	public static void reset() {
		runner.cancelAll();
		release();
	}
}
