/*
 * Runs a single worker thread that moves episode downloads from a pending queue into at most five
 * running tasks, and keeps each episode's stored status and the UI informed. Callers add, restart
 * or remove episodes, and the bulk forms pause the queue and do the work on a background task
 * before resuming it. The loop in run dequeues a task, records it in runningTasks and hands it to
 * AsyncTaskExecutor. Each task reports back through the TaskCallback built in createTask. Those
 * callbacks update runningTasks, save and broadcast a new status code, and call
 * DownloadHelper.stopAllEpisodes once nothing is pending or running.
 */
package com.sysato.comic.download.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.context.task.AsyncTaskExecutor;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import app.download.DownloadHelper;
import app.download.StorageInfo;

import com.book.fiction.R;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.NotificationHelper;
import com.sysato.comic.models.DownloadEpisodeInfo;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadManager2 extends Thread {

    public static final String TAG = ComicLog.tagFor(DownloadManager2.class);
    private Context context;
    /**
     * Cleared by stopManager to end both the run loop and the wait inside TaskQueue.dequeue; it is
     * volatile so the worker thread sees the change.
     */
    private volatile Boolean running;
    /**
     * True until the worker has made its first pass with a non-empty queue; only after that does
     * run ask DownloadHelper for more waiting tasks.
     */
    private Boolean firstTask;
    /**
     * Tasks waiting for a running slot; the worker polls them, and the restart, remove and cancel
     * paths can also take them out.
     */
    private TaskQueue pendingQueue;
    /**
     * Tasks handed to the executor and not yet finished; the restart and remove paths search it by
     * episodeId and bookId.
     */
    private List<EpisodeDownloadTask> runningTasks;

    public DownloadManager2(Context context) {
        this.running = Boolean.valueOf(false);
        this.firstTask = Boolean.valueOf(true);
        this.context = context;
        this.pendingQueue = new TaskQueue();
        this.runningTasks = new ArrayList();
    }

    /**
     * Starts the worker thread only on the first call; once the thread has run, getState is no
     * longer NEW, so later calls just enqueue for the existing loop.
     */
    private synchronized void queueTask(EpisodeDownloadTask task) {
        this.pendingQueue.enqueue(task);
        if (getState() == Thread.State.NEW) {
            startWorker();
        }
    }

    /**
     * Pending plus running adds up to zero, for example, after the last running task reports
     * success with an empty queue; that is when stopAllEpisodes is called.
     */
    private void checkHasDownloadTask() {
        ComicLog.logSilent(TAG, "checkHasDownloadTask: task count = " + getTotalCount());
        if (getTotalCount() == 0) {
            DownloadHelper.stopAllEpisodes(this.context);
        }
    }

    /**
     * Wraps the episode in an EpisodeDownloadTask whose callbacks route every outcome back into
     * this manager; success, failure, pause and cancel also recheck whether any work is left.
     */
    private EpisodeDownloadTask createTask(DownloadEpisodeInfo info) throws MalformedURLException {
        return new EpisodeDownloadTask(this.context, info, new TaskCallback() {
            @Override
            public void onTaskSucceeded(EpisodeDownloadTask task) {
                ComicLog.logSilent(DownloadManager2.TAG, "finishDownload: ");
                DownloadManager2.this.onTaskComplete(task);
                DownloadManager2.this.checkHasDownloadTask();
            }

            @Override
            public void onTaskFailed(EpisodeDownloadTask task, Throwable error) {
                ComicLog.logSilent(DownloadManager2.TAG, "errorDownload: ");
                DownloadManager2.this.onTaskFailed(task);
                DownloadManager2.this.checkHasDownloadTask();
                // The failure is recorded and the count rechecked before DownloadHelper is given
                // the error to report.
                DownloadHelper.notifyNetworkError(DownloadManager2.this.context, error);
            }

            @Override
            public void onTaskPaused(EpisodeDownloadTask task) {
                ComicLog.logSilent(DownloadManager2.TAG, "pauseDownload: ");
                DownloadManager2.this.pauseTask(task);
                DownloadManager2.this.checkHasDownloadTask();
            }

            @Override
            public void onTaskCancelled(EpisodeDownloadTask task) {
                ComicLog.logSilent(DownloadManager2.TAG, "deleteDownload: ");
                DownloadManager2.this.removeTask(task);
                DownloadManager2.this.checkHasDownloadTask();
            }

            @Override
            public void onProgressChanged(EpisodeDownloadTask task) {
                // Progress only copies the byte and percent values into the episode info in
                // memory; nothing is saved or broadcast here.
                DownloadManager2.this.saveProgress(task);
            }

            @Override
            public void onTaskStarted(EpisodeDownloadTask task) {
                DownloadManager2.this.markDownloading(task);
            }
        });
    }

    /**
     * Takes the episode out of the manager and leaves it in status 0 rather than queuing it again.
     * A running match (same episodeId and bookId) is cancelled. A pending match is dropped from
     * the queue and passed to pauseTask. With no match, markWaiting is applied to the given item.
     * Only the first match is handled.
     */
    public synchronized void restartDownload(DownloadEpisodeInfo item) {
        for (int i = 0; i < runningTasks.size(); i++) {
            EpisodeDownloadTask task = runningTasks.get(i);
            if (task != null && task.getEpisodeInfo().episodeId == item.episodeId && task.getEpisodeInfo().bookId == item.bookId) {
                cancelTask(task);
                return;
            }
        }
        // Removing from a ConcurrentLinkedQueue while iterating it does not throw, and the method
        // returns right after the removal.
        for (EpisodeDownloadTask task : this.pendingQueue.queue) {
            if (task != null && task.getEpisodeInfo().episodeId == item.episodeId && task.getEpisodeInfo().bookId == item.bookId) {
                this.pendingQueue.removeTask(task);
                pauseTask(task);
                return;
            }
        }
        markWaiting(item);
    }

    public synchronized void restartDownloads(final List<DownloadEpisodeInfo> info) {
        // A null or empty list does nothing. Otherwise the queue is paused, so a dequeue that
        // starts afterwards returns null until the background task has handled every item and
        // resumed the queue.
        if (!(info == null || info.size() == 0)) {
            this.pendingQueue.pause();
            TaskRunner.execute(new BackgroundTask() {
                @Override
                protected void doInBackground() {
                    for (int i = 0; i < info.size(); i++) {
                        DownloadManager2.this.restartDownload(info.get(i));
                    }
                    DownloadManager2.this.pendingQueue.resume();
                }
            });
        }
    }

    public void startWorker() {
        // Set before start so that the first check in run does not exit the loop; Thread.start
        // throws IllegalThreadStateException on a second call, which queueTask avoids by checking
        // for state NEW.
        this.running = Boolean.valueOf(true);
        start();
    }

    public synchronized void saveProgress(EpisodeDownloadTask task) {
        // Copies the task's downloaded bytes and percent into its episode info under the manager's
        // lock, like the other methods that write episode state.
        DownloadEpisodeInfo current = task.getEpisodeInfo();
        current.fileSize = task.getDownloadedBytes();
        current.progress = task.getProgress();
    }

    /**
     * Removes the task from runningTasks, then writes status 2, saves the episode and broadcasts
     * it with episodeId, bookId, sortIndex and status under the keys shown.
     */
    public synchronized void onTaskComplete(EpisodeDownloadTask task) {
        if (this.runningTasks.contains(task)) {
            this.runningTasks.remove(task);
        }
        DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
        if (episodeInfo == null) {
            return;
        }
        episodeInfo.downloadStatus = 2;
        DownloadHelper.saveEpisode(this.context, episodeInfo);
        Intent intent = new Intent("download_update_comic_broadcast");
        intent.putExtra("download_detail_info", episodeInfo.episodeId);
        intent.putExtra("download_episode_id", episodeInfo.bookId);
        intent.putExtra("download_episode_index", episodeInfo.sortIndex);
        intent.putExtra("download_episode_status", episodeInfo.downloadStatus);
        this.context.sendBroadcast(intent);
        // Sizes are read after the removal above. If this was the only running task and the queue
        // is empty, both are 0 and the notification names this episode's title; with a second task
        // still running, no notification is shown.
        if (this.pendingQueue.size() == 0 && this.runningTasks.size() == 0) {
            Context context = this.context;
            NotificationHelper.showDownloadResult(context, context.getString(R.string.manga_app_name), this.context.getString(R.string.manga_app_name), this.context.getString(R.string.download_finish_notification, episodeInfo.title), 0);
        }
    }

    /**
     * Deletes the stored file named by checksum, removes and marks the episode's records, then
     * broadcasts the whole info object rather than the separate id extras.
     */
    public synchronized void deleteTask(DownloadEpisodeInfo episodeInfo) {
        DownloadHelper.deleteFile(this.context, episodeInfo.checksum);
        DownloadHelper.removeEpisode(this.context, episodeInfo);
        DownloadHelper.markEpisodeDeleted(this.context, episodeInfo);
        Intent intent = new Intent("download_delete_comic_broadcast");
        intent.putExtra("detail_episode_info", episodeInfo);
        this.context.sendBroadcast(intent);
    }

    /**
     * Handles a task that reported cancellation. The task is dropped from runningTasks, and the
     * stored copy of its episode, found again by episodeId and bookId, is deleted; when no stored
     * copy exists, nothing is deleted.
     */
    public synchronized void removeTask(EpisodeDownloadTask task) {
        if (this.runningTasks.contains(task)) {
            this.runningTasks.remove(task);
        }
        DownloadEpisodeInfo info = task.getEpisodeInfo();
        if (info != null) {
            DownloadEpisodeInfo episode = DownloadHelper.findEpisodeInfo(info.episodeId, info.bookId);
            if (episode != null) {
                deleteTask(episode);
            }
        }
    }

    public synchronized void onTaskFailed(EpisodeDownloadTask task) {
        if (this.runningTasks.contains(task)) {
            this.runningTasks.remove(task);
        }
        DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
        if (episodeInfo == null) {
            return;
        }
        // Status 4 is also passed to updatePictureStatus for the book; unlike success, failure
        // shows no notification.
        episodeInfo.downloadStatus = 4;
        DownloadHelper.saveEpisode(this.context, episodeInfo);
        DownloadHelper.updatePictureStatus(this.context, 4, episodeInfo.bookId);
        Intent intent = new Intent("download_update_comic_broadcast");
        intent.putExtra("download_detail_info", episodeInfo.episodeId);
        intent.putExtra("download_episode_id", episodeInfo.bookId);
        intent.putExtra("download_episode_index", episodeInfo.sortIndex);
        intent.putExtra("download_episode_status", episodeInfo.downloadStatus);
        this.context.sendBroadcast(intent);
    }

    public synchronized void pauseTask(EpisodeDownloadTask task) {
        // Only the task's episode info is read, so cancelTask can pass in a freshly built task for
        // the same episode.
        DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
        if (episodeInfo == null) {
            return;
        }
        markWaiting(episodeInfo);
    }

    /**
     * Writes, saves and broadcasts status 0. markDownloading and markQueueFull send the same
     * broadcast with 1 and 5, and the success and failure handlers send it with 2 and 4.
     */
    public synchronized void markWaiting(DownloadEpisodeInfo episodeInfo) {
        if (episodeInfo != null) {
            episodeInfo.downloadStatus = 0;
            DownloadHelper.saveEpisode(this.context, episodeInfo);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", episodeInfo.episodeId);
            intent.putExtra("download_episode_id", episodeInfo.bookId);
            intent.putExtra("download_episode_index", episodeInfo.sortIndex);
            intent.putExtra("download_episode_status", episodeInfo.downloadStatus);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Reached from the task's start callback.
     */
    public synchronized void markDownloading(EpisodeDownloadTask task) {
        DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
        if (episodeInfo != null) {
            episodeInfo.downloadStatus = 1;
            DownloadHelper.saveEpisode(this.context, episodeInfo);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", episodeInfo.episodeId);
            intent.putExtra("download_episode_id", episodeInfo.bookId);
            intent.putExtra("download_episode_index", episodeInfo.sortIndex);
            intent.putExtra("download_episode_status", episodeInfo.downloadStatus);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Used by addTask when 100 tasks are already held.
     */
    public synchronized void markQueueFull(DownloadEpisodeInfo item) {
        if (item != null) {
            item.downloadStatus = 5;
            DownloadHelper.saveEpisode(this.context, item);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", item.episodeId);
            intent.putExtra("download_episode_id", item.bookId);
            intent.putExtra("download_episode_index", item.sortIndex);
            intent.putExtra("download_episode_status", item.downloadStatus);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Rejects the item with status 5 when pending plus running reaches 100, for example 60 pending
     * and 40 running. Otherwise, with external storage mounted, it sets status 6 in memory only
     * and queues a new task. If that task is the only one held, it asks DownloadHelper to start
     * one waiting task. A null item is ignored.
     */
    public void addTask(DownloadEpisodeInfo item) {
        if (item != null) {
            if (getTotalCount() >= 100) {
                markQueueFull(item);
            } else if (StorageInfo.isExternalStorageMounted()) {
                try {
                    item.downloadStatus = 6;
                    queueTask(createTask(item));
                    // Counted after queueing, so 1 means nothing was held before; if the worker
                    // has already moved the task to runningTasks, the total still includes it.
                    if (getTotalCount() == 1) {
                        DownloadHelper.startWaitingTasks(this.context, 1);
                    }
                } catch (MalformedURLException e) {
                    // When building the task throws, nothing is queued and the item's status stays
                    // 6 in memory.
                    e.printStackTrace();
                }
            } else {
                // Without external storage nothing is queued. addTasks gets here on a background
                // thread, so the toast is shown from the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DownloadManager2.this.context, R.string.no_sdcard_found, 0).show();
                    }
                });
            }
        }
    }

    /**
     * Runs on a background task and looks up each episode again by episodeId and bookId before
     * adding, so the record returned by findEpisodeInfo is queued rather than the passed object.
     */
    public void addTasks(final List<DownloadEpisodeInfo> infos) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                for (DownloadEpisodeInfo downloadEpisodeInfo : infos) {
                    DownloadManager2.this.addTask(DownloadHelper.findEpisodeInfo(downloadEpisodeInfo.episodeId, downloadEpisodeInfo.bookId));
                }
            }
        });
    }

    public void stopManager() {
        // Clearing running first lets run and any waiting dequeue exit; then every pending and
        // running task is dropped. A finished Thread cannot be started again, so this manager does
        // no further downloading.
        this.running = Boolean.valueOf(false);
        cancelAll();
    }

    /**
     * Searches running tasks from the end and asks the first match to stop, then returns without
     * deleting anything itself. A pending match is removed and deleted at once. Otherwise any
     * stored record for the episode is deleted.
     */
    public synchronized void removeDownload(DownloadEpisodeInfo item) {
        for (int i = this.runningTasks.size() - 1; i >= 0; i--) {
            EpisodeDownloadTask task;
            DownloadEpisodeInfo episodeInfo;
            task = this.runningTasks.get(i);
            episodeInfo = task.getEpisodeInfo();
            if (episodeInfo != null && episodeInfo.episodeId == item.episodeId && episodeInfo.bookId == item.bookId) {
                task.stop();
                return;
            }
        }
        Iterator it = this.pendingQueue.queue.iterator();
        while (it.hasNext()) {
            EpisodeDownloadTask task;
            DownloadEpisodeInfo episodeInfo;
            task = (EpisodeDownloadTask) it.next();
            episodeInfo = task.getEpisodeInfo();
            if (episodeInfo != null && episodeInfo.episodeId == item.episodeId && episodeInfo.bookId == item.bookId) {
                this.pendingQueue.removeTask(task);
                deleteTask(task.getEpisodeInfo());
                return;
            }
        }
        DownloadEpisodeInfo episode = DownloadHelper.findEpisodeInfo(item.episodeId, item.bookId);
        if (episode != null) {
            deleteTask(episode);
        }
    }

    public synchronized void removeDownloads(final List<DownloadEpisodeInfo> items) {
        // Pauses the queue for the batch the same way restartDownloads does, resuming it after the
        // last item.
        this.pendingQueue.pause();
        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                for (int i = 0; i < items.size(); i++) {
                    DownloadManager2.this.removeDownload(items.get(i));
                }
                DownloadManager2.this.pendingQueue.resume();
            }
        });
    }

    public int getRunningCount() {
        return this.runningTasks.size();
    }

    public int getPendingCount() {
        return this.pendingQueue.size();
    }

    /**
     * The sum is read without locking; addTask compares it with 100 and checkHasDownloadTask with
     * 0.
     */
    public int getTotalCount() {
        return getPendingCount() + getRunningCount();
    }

    public boolean isRunning() {
        return this.running.booleanValue();
    }

    /**
     * Queued tasks are dropped with no status change, while each running task goes through
     * cancelTask, which also saves status 0 for it.
     */
    public synchronized void cancelAll() {
        // Counting down, since each removal shrinks the collection
        for (int i = this.pendingQueue.size() - 1; i >= 0; i--) {
            // peekAt returns the queue head for any index in range, so each pass removes the
            // current head.
            EpisodeDownloadTask task = this.pendingQueue.peekAt(i);
            this.pendingQueue.removeTask(task);
        }
        for (int i = this.runningTasks.size() - 1; i >= 0; i--) {
            EpisodeDownloadTask task = this.runningTasks.get(i);
            if (task != null) {
                cancelTask(task);
            }
        }
    }

    /**
     * Calls the task's onCancelled and removes it from runningTasks. It then builds a new task
     * around the episode info only so that pauseTask can save and broadcast status 0; if that
     * construction throws, the status is left unchanged.
     */
    public synchronized void cancelTask(EpisodeDownloadTask task) {
        if (task != null) {
            task.onCancelled();
            this.runningTasks.remove(task);
            DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
            if (episodeInfo == null) {
                return;
            }
            try {
                pauseTask(createTask(episodeInfo));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // No Runnable was given to the Thread constructor, so Thread.run does nothing here.
        super.run();
        while (this.running.booleanValue()) {
            if (this.pendingQueue.size() > 0) {
                EpisodeDownloadTask task = this.pendingQueue.dequeue();
                if (task != null) {
                    synchronized (this) {
                        this.runningTasks.add(task);
                    }
                    AsyncTaskExecutor.execute(task, new Void[0]);
                    // From the second pass onward, each start with five or fewer still pending
                    // asks for one more waiting task: for example, 3 pending after the dequeue
                    // triggers it and 6 does not.
                    if (!this.firstTask.booleanValue() && this.pendingQueue.size() <= 5) {
                        DownloadHelper.startWaitingTasks(this.context, 1);
                    }
                }
                // Also set after a null dequeue, such as when the queue was paused.
                this.firstTask = Boolean.valueOf(false);
            }
        }
    }

    /**
     * Wraps a ConcurrentLinkedQueue so the worker and callers on other threads can offer, poll and
     * remove without the manager's lock.
     */
    private class TaskQueue {
        /**
         * Checked only when dequeue begins; a dequeue already waiting in its loop is not affected.
         */
        private boolean paused;
        private ConcurrentLinkedQueue<EpisodeDownloadTask> queue;

        public TaskQueue() {
            this.paused = false;
            this.queue = new ConcurrentLinkedQueue();
        }

        public void pause() {
            this.paused = true;
        }

        public void resume() {
            this.paused = false;
        }

        /**
         * Returns the head for any index below size and null otherwise; the index does not select
         * an element.
         */
        public EpisodeDownloadTask peekAt(int index) {
            if (index >= size()) {
                return null;
            }
            return (EpisodeDownloadTask) this.queue.peek();
        }

        public void enqueue(EpisodeDownloadTask task) {
            this.queue.offer(task);
        }

        public EpisodeDownloadTask dequeue() {
            if (this.paused) {
                return null;
            }
            // Blocks until fewer than five tasks run and a task is queued, or running is cleared
            while (DownloadManager2.this.running.booleanValue()) {
                // With five running, this sleeps a second and checks again until a callback
                // removes one; only the worker adds to runningTasks, and it does so after this
                // returns, so no more than five run.
                if (DownloadManager2.this.runningTasks.size() < 5) {
                    EpisodeDownloadTask savedTask = (EpisodeDownloadTask) this.queue.poll();
                    if (savedTask != null) {
                        return savedTask;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Null here means stopManager cleared running while waiting.
            return null;
        }

        public boolean removeTask(EpisodeDownloadTask task) {
            return this.queue.remove(task);
        }

        public int size() {
            return this.queue.size();
        }
    }
}
