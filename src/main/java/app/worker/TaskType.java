package app.worker;

/** Type of background task. */
public enum TaskType {
    /**
     * Submitting a LIST item also clears whatever remains queued.
     */
    LIST,
    /**
     * BackgroundTask submits as OPEN.
     */
    OPEN
}
