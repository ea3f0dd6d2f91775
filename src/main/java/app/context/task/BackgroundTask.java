package app.context.task;

import android.content.Context;

/**
 * A unit of work run by TaskRunner on one of its queues. doInBackground runs on a worker thread;
 * afterwards exactly one of onFinished (it returned), onFailure (it threw) or onCancelled
 * (TaskRunner.cancel was called before or while it ran) follows on the same thread, or, for a
 * task cancelled before it started, on the thread that cancelled it.
 */
public abstract class BackgroundTask {

    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    /**
     * The context given to the constructor, if any.
     */
    protected Context mContext;

    private int state = PENDING;
    private volatile boolean cancelled;
    /**
     * Counts the submissions, so a run whose task was queued again meanwhile leaves the state
     * and the hooks to the new run.
     */
    private int submission;

    public BackgroundTask() {
    }

    public BackgroundTask(Context context) {
        mContext = context;
    }

    protected abstract void doInBackground();

    protected void onCancelled() {
    }

    protected void onFinished() {
    }

    protected void onFailure() {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called by TaskRunner when the task is queued. Pooled tasks are queued again after they
     * ran, so each submission starts from a fresh state.
     */
    final synchronized void prepare() {
        state = PENDING;
        cancelled = false;
        submission++;
    }

    /**
     * Called by the queue's worker thread.
     */
    final void perform() {
        int run;
        synchronized (this) {
            if (state != PENDING) {
                return;
            }
            state = RUNNING;
            run = submission;
        }
        boolean failed = false;
        try {
            doInBackground();
        } catch (RuntimeException e) {
            failed = true;
        }
        synchronized (this) {
            if (submission != run) {
                // queued again from its own doInBackground (ImageLoader's pooled tasks hand
                // over to a download this way): that run goes on and reports
                return;
            }
            state = DONE;
        }
        if (cancelled) {
            onCancelled();
        } else if (failed) {
            onFailure();
        } else {
            onFinished();
        }
    }

    /**
     * Marks the task cancelled. A task that had not started never runs: it gets onCancelled here,
     * on the calling thread, and true is returned. A running task gets onCancelled when
     * doInBackground returns.
     */
    final boolean cancel() {
        synchronized (this) {
            if (cancelled || state == DONE) {
                return false;
            }
            cancelled = true;
            if (state != PENDING) {
                return false;
            }
            state = DONE;
        }
        onCancelled();
        return true;
    }
}
