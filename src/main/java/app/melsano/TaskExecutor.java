/*
 * Runs AsyncTasks on a shared bounded thread pool whose threads are named and numbered.
 */
package app.melsano;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
	private static final ThreadFactory threadFactory = new NamedThreadFactory();
	private static final ThreadPoolExecutor threadPool;

	static {
		// Five core threads, then queueing up to 10 tasks, then extra threads up to 128 that idle
		// out after one second; with 128 busy and 10 queued, the executor's default policy rejects
		// the task.
		threadPool = new ThreadPoolExecutor(5, 128, 1, keepAliveUnit, workQueue, threadFactory);
	}

	@SuppressLint("NewApi")
	public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeTask(AsyncTask<Params, Progress, Result> task,
			Params... params) {
		// executeOnExecutor exists only from API 11; older devices use AsyncTask's built-in
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(threadPool, params);
		} else {
			task.execute(params);
		}
		return task;
	}

	private static class NamedThreadFactory implements ThreadFactory {
		private final AtomicInteger threadCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Numbers start at 1 and rise for each thread created, e.g. "ActionTask #1".
			return new Thread(r, "ActionTask #" + threadCount.getAndIncrement());
		}
	}

}
