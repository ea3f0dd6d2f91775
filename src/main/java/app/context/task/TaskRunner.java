package app.context.task;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs BackgroundTasks on named queues. A queue made by createQueue runs at most maxRunning tasks
 * at once (-1 or 0: no limit); the others wait in submission order. A queue that was never
 * created runs its tasks one at a time. Tasks given without a queue name go to a default queue
 * with no limit. Worker threads are daemons and end after 30 s without work.
 */
public class TaskRunner {

    private static final String DEFAULT_QUEUE = "default_task";
    private static final HashMap<String, ThreadPoolExecutor> queues = new HashMap<String, ThreadPoolExecutor>();
    private static final IdentityHashMap<BackgroundTask, Runnable> pending = new IdentityHashMap<BackgroundTask, Runnable>();
    private static final HashMap<Runnable, ThreadPoolExecutor> owners = new HashMap<Runnable, ThreadPoolExecutor>();

    static {
        createQueue(DEFAULT_QUEUE, -1);
    }

    /**
     * Creates the queue, or changes the limit of an existing one.
     */
    public static void createQueue(String name, int maxRunning) {
        synchronized (queues) {
            ThreadPoolExecutor executor = queues.get(name);
            if (executor == null) {
                queues.put(name, newExecutor(name, maxRunning));
            } else if (maxRunning > 0 && executor.getQueue() instanceof LinkedBlockingQueue) {
                if (maxRunning > executor.getMaximumPoolSize()) {
                    executor.setMaximumPoolSize(maxRunning);
                    executor.setCorePoolSize(maxRunning);
                } else {
                    executor.setCorePoolSize(maxRunning);
                    executor.setMaximumPoolSize(maxRunning);
                }
            } else if ((maxRunning > 0) != (executor.getQueue() instanceof LinkedBlockingQueue)) {
                queues.put(name, newExecutor(name, maxRunning));
            }
        }
    }

    public static void execute(BackgroundTask task) {
        execute(DEFAULT_QUEUE, task);
    }

    public static void execute(String queueName, final BackgroundTask task) {
        if (task == null) {
            return;
        }
        ThreadPoolExecutor executor;
        synchronized (queues) {
            executor = queues.get(queueName);
            if (executor == null) {
                executor = newExecutor(queueName, 1);
                queues.put(queueName, executor);
            }
        }
        task.prepare();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    pending.remove(task);
                    owners.remove(this);
                }
                task.perform();
            }
        };
        synchronized (pending) {
            pending.put(task, runnable);
            owners.put(runnable, executor);
        }
        executor.execute(runnable);
    }

    /**
     * Cancels the task: one still waiting is taken off its queue and gets onCancelled at once; a
     * running one gets onCancelled instead of onFinished when it returns.
     */
    public static void cancel(BackgroundTask task) {
        if (task == null) {
            return;
        }
        Runnable runnable;
        ThreadPoolExecutor executor;
        synchronized (pending) {
            runnable = pending.remove(task);
            executor = runnable != null ? owners.remove(runnable) : null;
        }
        if (executor != null) {
            executor.remove(runnable);
        }
        task.cancel();
    }

    private static ThreadPoolExecutor newExecutor(final String name, int maxRunning) {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "task-" + name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        ThreadPoolExecutor executor;
        if (maxRunning > 0) {
            executor = new ThreadPoolExecutor(maxRunning, maxRunning, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), factory);
            executor.allowCoreThreadTimeOut(true);
        } else {
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), factory);
        }
        return executor;
    }
}
