package app.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Work on a background thread with steps before and after it on the main thread. */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public TaskStatus getStatus() {
        return status;
    }

    /** Cancels the task: doInBackground (if not begun) and onPostExecute are skipped. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    /** Runs onPreExecute now, doInBackground on a worker thread, then onPostExecute on the main thread. */
    @SafeVarargs
    public final void execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            final Result result = cancelled ? null : doInBackground(params);
            MAIN.post(() -> {
                status = TaskStatus.FINISHED;
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
    }
}
