package app.worker;

import java.util.TimerTask;

/** Single queued background task entry. */
public class TaskItem {
    /**
     * Set by TaskRunner.submit; LIST makes submitNext clear the queue.
     */
    TaskType type;
    TimerTask task;
}
