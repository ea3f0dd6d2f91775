/*
 * Queues audiobook chapter downloads and runs them on a dedicated worker thread. It keeps each
 * chapter's stored status and any listeners in step through broadcasts. Callers add, pause, reload
 * or remove chapters. Added tasks go into a pending queue, and the run loop moves them into the
 * running list, taking a new one only while fewer than five are running, then hands them to
 * AsyncTaskExecutor. Each task reports back through a listener built in createTask; its callbacks
 * update the stored record, broadcast the change, and call DownloadHelper.stopAllAudioBooks once
 * nothing is pending or running. The running list is changed only while holding this manager's
 * monitor, and the pending queue is a concurrent queue shared by the worker and callers.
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
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.logics.NotificationHelper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @ClassName AudioBookDownloadManager
 * @Description 有声书下载管理器
 */
public class AudioBookDownloadManager extends Thread {

    /**
     * Used for broadcasts, resource strings, toasts and the DownloadHelper calls that need a
     * context.
     */
    private Context context;

    /**
     * Chapters waiting for a download slot; the worker thread drains it in run.
     */
    private TaskQueue taskQueue;

    /**
     * Tasks the worker has started; they leave the list on completion, failure, the listener's
     * stop callback, or resetTask.
     */
    private List<DownloadTask> runningTasks;

    /**
     * Volatile so the worker loop and takeTask see a shutdown; startWorker sets it and shutdown
     * clears it.
     */
    private volatile Boolean running = false;

    /**
     * Wraps the pending queue with a pause flag; takeTask also reads the outer running flag and
     * runningTasks, so it only works inside this manager.
     */
    private class TaskQueue {
        /**
         * While set, takeTask returns null.
         */
        private boolean paused = false;

        /**
         * Concurrent so callers on other threads can offer and remove entries while the worker
         * polls.
         */
        private ConcurrentLinkedQueue<DownloadTask> pendingTasks = new ConcurrentLinkedQueue<DownloadTask>();

        public TaskQueue() {
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        public DownloadTask peekTask(int pos) {
            if (pos >= getPendingCount()) {
                return null;
            }
            return pendingTasks.peek();
        }

        public void offerTask(DownloadTask paramRunnable) {
            pendingTasks.offer(paramRunnable);
        }

        /**
         * Blocks, checking once a second, until fewer than five tasks are running and one is
         * pending, or running is cleared; the paused flag is read only on entry.
         */
        public DownloadTask takeTask() {
            if (paused) {
                return null;
            }
            // Each pass polls only when a slot is free, so a pending task stays queued while five
            // are running.
            while (running) {
                // at most 5 downloads run at the same time
                if (runningTasks.size() < 5) {
                    DownloadTask task = pendingTasks.poll();
                    if (task != null) {
                        return task;
                    }
                }

                // The one-second sleep spaces out the checks; an interrupt is only logged, and the
                // loop continues.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

            }
            // Reached once running is cleared, which lets the worker loop in run end.
            return null;
        }

        public boolean removeTask(DownloadTask paramRunnable) {
            return pendingTasks.remove(paramRunnable);
        }

        public int getPendingCount() {
            return pendingTasks.size();
        }

    }

    /**
     * The worker thread is not started here; enqueue or startWorker starts it.
     */
    public AudioBookDownloadManager(Context context) {
        this.context = context;
        taskQueue = new TaskQueue();
        runningTasks = new ArrayList<DownloadTask>();
    }

    /**
     * Starts the worker thread if it has not been started yet.
     */
    private synchronized void enqueue(DownloadTask task) {
        taskQueue.offerTask(task);
        // Thread.start may be called only once per thread, so checking for the NEW state keeps a
        // second call from throwing IllegalThreadStateException.
        if (getState() == Thread.State.NEW) {
            startWorker();
        }
    }

    /**
     * Runs after each completion, cancel, stop or failure callback; it acts only when pending plus
     * running is zero.
     */
    private void notifyIfIdle() {
        if (getTotalCount() == 0) {
            DownloadHelper.stopAllAudioBooks(context);
        }
    }

    /**
     * The listener routes callbacks to this manager with a crossed mapping: the cancel callback
     * only marks the chapter waiting via onTaskStopped, while the stop callback goes to
     * onTaskRemoved and deletes the file and record.
     */
    private DownloadTask createTask(DownloadAudioBookInfo info) throws MalformedURLException {
        DownloadTaskListener listener = new DownloadTaskListener() {

            @Override
            public void onTaskCompleted(DownloadTask task) {
                AudioBookDownloadManager.this.onTaskCompleted(task);
                notifyIfIdle();
            }

            @Override
            public void onTaskStarted(DownloadTask task) {
                AudioBookDownloadManager.this.onTaskStarted(task);
            }

            @Override
            public void onTaskCancelled(DownloadTask task) {
                AudioBookDownloadManager.this.onTaskStopped(task);
                notifyIfIdle();
            }

            @Override
            public void onTaskProgress(DownloadTask task) {
                // Progress updates only the in-memory record; nothing is saved here.
                syncProgress(task);
            }

            @Override
            public void onTaskStopped(DownloadTask task) {
                onTaskRemoved(task);
                notifyIfIdle();
            }

            @Override
            public void onTaskFailed(DownloadTask task, Throwable ex) {
                AudioBookDownloadManager.this.onTaskFailed(task);
                // Shows a network error notice in addition to the failed status that onTaskFailed
                // writes.
                DownloadHelper.notifyNetworkError(context, ex);
                notifyIfIdle();
            }
        };
        return new DownloadTask(info, listener);
    }

    /**
     * The queue is paused so nothing is taken while the listed chapters are paused in the
     * background; it resumes afterwards.
     */
    public synchronized void reloadDownloads(final List<DownloadAudioBookInfo> infos) {
        if (infos == null || infos.size() == 0) {
            return;
        }
        taskQueue.pause();
        TaskRunner.execute(new BackgroundTask() {

            @Override
            protected void doInBackground() {
                for (DownloadAudioBookInfo info : infos) {
                    // pauseDownload resets a running match, drops a pending one, or just marks the
                    // stored chapter waiting if neither exists.
                    pauseDownload(info);
                }
                taskQueue.resume();
            }
        });
    }

    /**
     * running must be true before start, or the run loop would exit at once; the service calls
     * this when isRunning is false, and enqueue calls it on a fresh thread.
     */
    public void startWorker() {
        running = true;
        start();
    }

    public synchronized void syncProgress(DownloadTask paramDownloadTask) {
        DownloadAudioBookInfo info = paramDownloadTask.getBookInfo();

        // The task's values are copied onto the shared info object; they are stored only when a
        // later call saves this record.
        info.downloadSize = paramDownloadTask.getDownloadedBytes();
        info.downloadPercent = paramDownloadTask.getProgress();
    }

    /**
     * Saves status 2, broadcasts the chapter's ids, index and status, and shows a finish
     * notification once the queue and the running list are both empty.
     */
    public synchronized void onTaskCompleted(DownloadTask task) {
        runningTasks.remove(task);

        DownloadAudioBookInfo info = task.getBookInfo();
        if (info == null) {
            return;
        }
        info.downloadStatus = 2;
        DownloadHelper.saveAudioBook(info);

        Intent intent = new Intent("download_update_audio_book_broadcast");
        intent.putExtra("download_detail_info", info.audioBookId);
        intent.putExtra("download_episode_id", info.episodeId);
        intent.putExtra("download_episode_index", info.episodeIndex);
        intent.putExtra("download_episode_status", info.downloadStatus);
        context.sendBroadcast(intent);

        // The notification names the chapter that finished last: with two chapters, the second
        // completion sees 0 pending and 0 running and uses its own title.
        if (taskQueue.getPendingCount()==0 && runningTasks.size()==0) {
            NotificationHelper.showDownloadResult(context, context.getString(R.string.manga_app_name), context.getString(R.string.manga_app_name), context.getString(R.string.download_finish_notification, info.title), 3);
        }

    }

    /**
     * The file path comes from the stored record found by book and episode id; if none exists, no
     * file is deleted, but the record removal, the deleted mark and the broadcast still happen.
     */
    public synchronized void deleteDownload(DownloadAudioBookInfo detailEpisodeInfo) {
        DownloadAudioBookInfo bookInfo = DownloadHelper.findAudioBook(detailEpisodeInfo.audioBookId, detailEpisodeInfo.episodeId);

        if (bookInfo != null) {
            DownloadHelper.deleteFile(context, bookInfo.filePath);
        }

        DownloadHelper.removeAudioBook(context, detailEpisodeInfo);
        DownloadHelper.markAudioEpisodeDeleted(context, detailEpisodeInfo);

        Intent intent = new Intent("download_delete_audio_book_broadcast");
        // The broadcast carries the caller's info object, not the stored record.
        intent.putExtra("detail_chapter_info", detailEpisodeInfo);
        context.sendBroadcast(intent);
    }

    /**
     * Listener stop path: takes the task off the running list, then deletes its file and stored
     * record.
     */
    public synchronized void onTaskRemoved(DownloadTask task) {
        runningTasks.remove(task);

        DownloadAudioBookInfo bookInfo = task.getBookInfo();

        if (bookInfo != null) {
            deleteDownload(bookInfo);
        }
    }

    public synchronized void onTaskFailed(DownloadTask task) {
        runningTasks.remove(task);

        DownloadAudioBookInfo audioBookInfo = task.getBookInfo();
        if (audioBookInfo == null) {
            return;
        }
        // Progress and size are reset to zero, along with setting status 4, before the record is
        // saved.
        audioBookInfo.downloadStatus = 4;
        audioBookInfo.downloadPercent = 0;
        audioBookInfo.downloadSize = 0;

        DownloadHelper.saveAudioBook(audioBookInfo);

        Intent intent = new Intent("download_update_audio_book_broadcast");
        intent.putExtra("download_detail_info", audioBookInfo.audioBookId);
        intent.putExtra("download_episode_id", audioBookInfo.episodeId);
        intent.putExtra("download_episode_index", audioBookInfo.episodeIndex);
        intent.putExtra("download_episode_status", audioBookInfo.downloadStatus);
        context.sendBroadcast(intent);
    }

    /**
     * Saves status 0 and broadcasts it; paused, cancelled and reset chapters end up here.
     */
    public synchronized void markWaiting(DownloadAudioBookInfo detailEpisodeInfo) {
        if (detailEpisodeInfo != null) {
            detailEpisodeInfo.downloadStatus = 0;
            DownloadHelper.saveAudioBook(detailEpisodeInfo);
        }

        Intent intent = new Intent("download_update_audio_book_broadcast");
        intent.putExtra("download_detail_info", detailEpisodeInfo.audioBookId);
        intent.putExtra("download_episode_id", detailEpisodeInfo.episodeId);
        intent.putExtra("download_episode_index", detailEpisodeInfo.episodeIndex);
        intent.putExtra("download_episode_status", detailEpisodeInfo.downloadStatus);
        context.sendBroadcast(intent);
    }

    public synchronized void onTaskStopped(DownloadTask task) {
        DownloadAudioBookInfo detailEpisodeInfo = task.getBookInfo();

        if (detailEpisodeInfo == null) {
            return;
        }

        // A task without book info is ignored; otherwise its chapter is marked waiting.
        markWaiting(detailEpisodeInfo);
    }

    public synchronized void onTaskStarted(DownloadTask task) {
        DownloadAudioBookInfo bookInfo = task.getBookInfo();

        // Status 1 is saved and broadcast when the task reports that it has started.
        bookInfo.downloadStatus = 1;
        DownloadHelper.saveAudioBook(bookInfo);

        Intent intent = new Intent("download_update_audio_book_broadcast");
        intent.putExtra("download_detail_info", bookInfo.audioBookId);
        intent.putExtra("download_episode_id", bookInfo.episodeId);
        intent.putExtra("download_episode_index", bookInfo.episodeIndex);
        intent.putExtra("download_episode_status", bookInfo.downloadStatus);
        context.sendBroadcast(intent);
    }

    /**
     * Returns quietly on null input; when external storage is not mounted, it only shows a toast.
     */
    public void addDownload(DownloadAudioBookInfo book) {
        if (book == null) {
            return;
        }
        if (!StorageInfo.isExternalStorageMounted()) {
            // addDownloads gets here on a background thread, so the toast is shown from the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.no_sdcard_found, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        try {
            // The task is created first, so a MalformedURLException leaves the stored status
            // unchanged and queues nothing.
            DownloadTask task = createTask(book);
            // Status 6 is saved when the task is queued, before the worker takes it.
            book.downloadStatus = 6;
            DownloadHelper.saveAudioBook(book);
            enqueue(task);
        } catch (MalformedURLException localMalformedURLException) {
            localMalformedURLException.printStackTrace();
        }
    }

    /**
     * Runs off the calling thread; each entry is replaced by its stored record, found by book and
     * episode id, and entries with no stored record are skipped.
     */
    public void addDownloads(List<DownloadAudioBookInfo> paramList) {
        final List<DownloadAudioBookInfo> localList = paramList;
        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                Iterator iter = localList.iterator();
                while (iter.hasNext()) {
                    DownloadAudioBookInfo info = (DownloadAudioBookInfo) iter.next();
                    info = DownloadHelper.findAudioBook(info.audioBookId, info.episodeId);
                    if (info != null) {
                        addDownload(info);
                    }
                }
            }
        });
    }

    /**
     * Clearing running ends the run loop and any takeTask wait within about a second; pauseAll
     * then empties the queue and resets each running task.
     */
    public void shutdown() {
        running = false;
        pauseAll();
    }

    /**
     * Searches running tasks, then pending ones, then storage, matching on book and episode id;
     * the first match ends the search.
     */
    public synchronized void removeDownload(DownloadAudioBookInfo bookInfo) {
        DownloadTask task;
        DownloadAudioBookInfo downloadAudioBookInfo;
        for (int i = runningTasks.size() - 1; i >= 0; i--) {
            task = runningTasks.get(i);
            downloadAudioBookInfo = task.getBookInfo();
            if (downloadAudioBookInfo != null) {
                if (downloadAudioBookInfo.audioBookId == bookInfo.audioBookId
                        && downloadAudioBookInfo.episodeId == bookInfo.episodeId) {
                    // For a running match, only stopDownload is called; this method deletes
                    // nothing in that case.
                    task.stopDownload();
                    return;
                }
            }
        }

        Iterator iter = taskQueue.pendingTasks.iterator();
        while (iter.hasNext()) {
            task = (DownloadTask) iter.next();
            downloadAudioBookInfo = task.getBookInfo();
            if (downloadAudioBookInfo != null) {
                if (downloadAudioBookInfo.audioBookId == bookInfo.audioBookId
                        && downloadAudioBookInfo.episodeId == bookInfo.episodeId) {
                    // A pending match never ran, so it is dropped from the queue and deleted here
                    // directly.
                    taskQueue.removeTask(task);
                    deleteDownload(downloadAudioBookInfo);
                    return;
                }
            }
        }

        // Neither running nor pending: whatever is stored for these ids is deleted.
        downloadAudioBookInfo = DownloadHelper.findAudioBook(bookInfo.audioBookId, bookInfo.episodeId);
        if (downloadAudioBookInfo != null) {
            deleteDownload(downloadAudioBookInfo);
        }
    }

    /**
     * Uses the same pattern as reloadDownloads: the queue is paused, each listed chapter is
     * removed on a background thread, and the queue resumes.
     */
    public synchronized void removeDownloads(final List<DownloadAudioBookInfo> localList) {
        if (localList == null || localList.isEmpty()) {
            return;
        }
        taskQueue.pause();
        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                for (int i = 0; i < localList.size(); i++) {
                    removeDownload(localList.get(i));
                }
                taskQueue.resume();
            }
        });
    }

    /**
     * Worker loop: while running, it moves one pending task at a time into runningTasks and hands
     * it to AsyncTaskExecutor; a null from takeTask, because the queue is paused or shutting down,
     * just loops again.
     */
    @Override
    public void run() {
        super.run();
        for (; running; ) {
            // takeTask is entered only when the queue held at least one task at this check.
            if (taskQueue.getPendingCount() <= 0) {
                continue;
            }
            DownloadTask task = taskQueue.takeTask();
            if (task == null) {
                continue;
            }
            // The add holds the manager's monitor because the callbacks remove tasks from the same
            // list in synchronized methods.
            synchronized (this) {
                runningTasks.add(task);
            }
            AsyncTaskExecutor.execute(task, new Void[0]);
        }
    }

    public int getRunningCount() {
        return runningTasks.size();
    }

    public int getWaitingCount() {
        return taskQueue.getPendingCount();
    }

    /**
     * Pending plus running: 2 waiting and 3 running gives 5, and notifyIfIdle acts only at 0.
     */
    public int getTotalCount() {
        return getWaitingCount() + getRunningCount();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void pauseAll() {
        // peekTask returns the queue head for any index below the count, so each pass removes the
        // current head and the loop empties the queue: with 3 pending, i runs 2, 1, 0 against
        // counts 3, 2, 1.
        for (int i = taskQueue.getPendingCount() - 1; i >= 0; i--) {
            DownloadTask localDownloadRunnable = taskQueue.peekTask(i);
            taskQueue.removeTask(localDownloadRunnable);
        }
        // Runs backward because resetTask removes the task from runningTasks, which would shift
        // later indices in a forward loop.
        for (int j = runningTasks.size() - 1; j >= 0; j--) {
            DownloadTask task = runningTasks.get(j);
            if (task == null) {
                continue;
            }
            resetTask(task);
        }
    }

    /**
     * A running match is reset and a pending match is dropped and marked waiting; with no match,
     * the given record is still marked waiting.
     */
    public synchronized void pauseDownload(DownloadAudioBookInfo bookInfo) {
        DownloadTask task;
        for (int i = 0; i < runningTasks.size(); i++) {
            task = runningTasks.get(i);
            if (task == null) {
                continue;
            }
            if (task.getBookInfo().audioBookId == bookInfo.audioBookId
                    && task.getBookInfo().episodeId == bookInfo.episodeId) {
                resetTask(task);
                return;
            }
        }
        Iterator iter = taskQueue.pendingTasks.iterator();
        while (iter.hasNext()) {
            task = (DownloadTask) iter.next();
            DownloadAudioBookInfo detailEpisodeInfo = task.getBookInfo();
            if (detailEpisodeInfo != null) {
                if (detailEpisodeInfo.audioBookId == bookInfo.audioBookId
                        && detailEpisodeInfo.episodeId == bookInfo.episodeId) {
                    taskQueue.removeTask(task);
                    markWaiting(detailEpisodeInfo);
                    return;
                }
            }
        }
        markWaiting(bookInfo);
    }

    /**
     * Cancels the task, removes it from runningTasks and marks its chapter waiting; the new task
     * built from the same info only carries it to onTaskStopped and is never queued.
     */
    public synchronized void resetTask(DownloadTask task) {
        if (task != null) {
            task.onCancelled();
            DownloadAudioBookInfo info = task.getBookInfo();
            if (info == null) {
                return;
            }
            try {
                runningTasks.remove(task);
                // If createTask throws, the task has already left runningTasks but its chapter is
                // not marked waiting.
                task = createTask(info);
                onTaskStopped(task);
            } catch (MalformedURLException localMalformedURLException) {
                localMalformedURLException.printStackTrace();
            }
        }
    }
}
