package app.worker;

import java.util.TimerTask;
import java.util.concurrent.Future;

/**
 * Background-task base class which runs {@link #doInBackground} on a shared
 * {@link TaskRunner} and dispatches results to {@link #onPostExecute} on the calling thread.
 */
public abstract class BackgroundTask<T1, T2, T3> extends TimerTask {

    /**
     * One runner is shared by every subclass, so starting any task cancels whatever another task
     * has running or queued.
     */
    private static final TaskRunner runner = new TaskRunner();

    private T2 param;
    private T3 result;

    /** Executes this task by calling {@link #doInBackground} and {@link #onPostExecute}. */
    public final void execute() {
        executeWith(null);
    }

    /** Executes this task with {@code taskParams} passed to {@link #doInBackground}. */
    public final void executeWith(T2 taskParams) {
        this.param = taskParams;
        this.onPreExecute();
        TaskRunner holdRunner = runner;
        holdRunner.cancelAll();
        holdRunner.submit(TaskType.OPEN, this);
        Future<?> holdFuture = holdRunner.restart();
        if (holdFuture != null) {
            try {
                // Blocks the calling thread until doInBackground finishes. get() also makes the
                // result written there visible here.
                holdFuture.get();
            } catch (InterruptedException e) {
                // Interruption, cancellation or an exception in doInBackground all deliver null.
                holdFuture.cancel(true);
                this.onPostExecute(null);
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                this.onPostExecute(null);
                return;
            }
        }
        // If nothing was submitted, result still holds an earlier run's value, or null.
        this.onPostExecute(this.result);
    }

    protected abstract T3 doInBackground(T2 param);

    protected abstract void onPreExecute();

    protected abstract void onPostExecute(T3 result);

    @Override
    public void run() {
        result = doInBackground(param);
    }
}
