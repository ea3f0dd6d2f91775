package app.context.task;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so several run side by side instead of one after
 * another as AsyncTask.execute would.
 */
public class AsyncTaskExecutor {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
