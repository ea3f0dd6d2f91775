/*
 * Schedules book-chapter downloads on its own thread. Each request becomes a DownloadTask2 in a
 * ConcurrentLinkedQueue. run() moves queued tasks into activeTasks, at most five at a time, and
 * hands them to AsyncTaskExecutor. Each task's listener calls back into the synchronized status
 * methods, which update the shared DownloadBookInfo, persist it through DownloadHelper and send
 * broadcasts. Once nothing is queued or active, stopAllBooks is called. The thread starts on the
 * first enqueue, batch add and remove pause the queue until their background loop ends, and
 * shutdown clears running and cancels everything.
 */
package com.sysato.comic.download.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.book.fiction.R;
import com.sysato.comic.logics.NotificationHelper;
import com.sysato.comic.models.DownloadBookInfo;

import app.context.task.AsyncTaskExecutor;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import app.download.DownloadHelper;
import app.download.StorageInfo;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadManager extends Thread {
    private Context context;
    /**
     * Tasks already handed to the executor. Callbacks and cancel paths remove them. take() admits
     * a new task only while this holds fewer than five, and run() adds to it under the manager's
     * lock.
     */
    private List<DownloadTask2> activeTasks;
    private TaskQueue queue;
    /**
     * Set by begin() and cleared by shutdown(). Both the run() loop and TaskQueue.take() poll it,
     * so clearing it ends both loops.
     */
    private volatile Boolean running = false;

    public DownloadManager(Context context) {
        this.context = context;
        this.queue = new TaskQueue();
        activeTasks = new ArrayList<>();
    }

    /**
     * Thread.start() may run only once, so the thread is begun only from the NEW state. Later
     * calls just add to the queue, which run() drains.
     */
    private synchronized void enqueueTask(DownloadTask2 task) {
        queue.enqueue(task);
        if (this.getState() == Thread.State.NEW) {
            begin();
        }
    }

    /**
     * Called after a terminal callback has done its own bookkeeping. It stops all books only when
     * the queued and active counts add up to zero.
     */
    private void notifyWhenIdle() {
        if (getTotalCount() == 0) {
            // 全部下载完成或被删除
            DownloadHelper.stopAllBooks(context);
        }
    }

    /**
     * While paused, take returns null.
     */
    private class TaskQueue {
        private ConcurrentLinkedQueue<DownloadTask2> queue=new ConcurrentLinkedQueue<>();
        /**
         * Plain field written by the batch background tasks and read by take(). It gates only the
         * entry to take().
         */
        private boolean paused = false;

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        /**
         * Returns null once pos reaches the size, and otherwise the current head whatever pos is.
         * cancelAll therefore removes the head on each pass.
         */
        public DownloadTask2 peekAt(int pos) {
            if (pos >= this.size()) {
                return null;
            }

            return queue.peek();
        }

        // 进行download请求时，将DownloadTask存入到ConcurrentLinkedQueue中
        public void enqueue(DownloadTask2 t) {
            queue.offer(t);
        }

        /**
         * paused is checked only on entry. After that it waits in 1 s steps until fewer than 5
         * tasks are active and one is queued, or running is cleared. Interrupts are swallowed.
         */
        public DownloadTask2 take() {
            if (paused) {
                return null;
            }

            // 同一时间最多同时下载5本资源
            while (running) {
                // The size is read without the manager's lock. A slot frees when a callback or
                // cancelTask removes a task from activeTasks.
                if (activeTasks.size() < 5) {
                    DownloadTask2 task = queue.poll();
                    if (task != null) {
                        return task;
                    }
                }

                try {
                    Thread.sleep(1*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after running is cleared.
            return null;
        }

        public boolean remove(DownloadTask2 task) {
            return queue.remove(task);
        }

        public int size() {
            return queue.size();
        }
    }

    /**
     * Every task gets its own listener that routes lifecycle events into this manager's
     * synchronized methods. The error, pause, delete and complete events also check whether the
     * manager has gone idle.
     */
    private DownloadTask2 createTask(DownloadBookInfo bookInfo) throws MalformedURLException {
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onStart(DownloadTask2 task) {
                markDownloading(task);
            }

            @Override
            public void onError(DownloadTask2 task, Throwable e) {
                markFailed(task);
                DownloadHelper.notifyNetworkError(context, e);
                notifyWhenIdle();
            }

            @Override
            public void onPause(DownloadTask2 task) {
                stopTask(task);
                notifyWhenIdle();
            }

            @Override
            public void onDelete(DownloadTask2 task) {
                removeTask(task);
                notifyWhenIdle();
            }

            @Override
            public void onProgress(DownloadTask2 task) {
                updateProgress(task);
            }

            @Override
            public void onComplete(DownloadTask2 task) {
                markCompleted(task);
                notifyWhenIdle();
            }
        };

        return new DownloadTask2(context, bookInfo, listener);
    }

    /**
     * Returns at once. A null or empty list does nothing and leaves the queue unpaused. Each entry
     * goes through addDownload on a background task, so callers see the status changes later.
     */
    public synchronized void addDownloads(final List<DownloadBookInfo> bookInfos) {
        if (bookInfos == null || bookInfos.size() == 0) {
            return;
        }
        // Pausing means no queued task is taken while this batch runs. The queue resumes only
        // after the whole list is handled.
        queue.pause();
        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                for (DownloadBookInfo bookInfo : bookInfos) {
                    addDownload(bookInfo);
                }
                queue.resume();
            }
        });
    }

    public void begin() {
        // Set before start() so the run() loop sees true on its first check.
        running = true;
        start();
    }

    // 更新进度
    public synchronized void updateProgress(DownloadTask2 task) {
        DownloadBookInfo bookInfo = task.getDownloadInfo();

        bookInfo.downloadedBytes = task.getDownloadedBytes();
        bookInfo.progress = task.getProgress();
    }

    // 下载完成
    public synchronized void markCompleted(DownloadTask2 task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }

        DownloadBookInfo bookInfo = task.getDownloadInfo();
        if (bookInfo == null) {
            return;
        }
        // The status is persisted before the broadcast, so a receiver that reloads the chapter
        // sees the new value.
        bookInfo.downloadStatus = 2;
        DownloadHelper.updateBookChapter(context, bookInfo);

        Intent intent = new Intent("download_update_book_broadcast");
        intent.putExtra("download_detail_info", bookInfo.bookId);
        intent.putExtra("download_episode_id", bookInfo.sourceId);
        intent.putExtra("download_episode_index", bookInfo.sortIndex);
        intent.putExtra("download_episode_status", bookInfo.downloadStatus);
        context.sendBroadcast(intent);
        // The finish notification fires only when nothing is queued or active, and it names this
        // last book. With two tasks still queued, completing one posts nothing.
        if (queue.size() == 0 && activeTasks.size() == 0){
            String title = context.getString(R.string.manga_app_name);
        String tickerText = context.getString(R.string.manga_app_name);
        String text = context.getString(R.string.download_finish_notification, bookInfo.title);
        NotificationHelper.showDownloadResult(context, title, tickerText, text, 1);
        }
    }


    //删除图书列表或某一章节
    public synchronized void deleteBook(DownloadBookInfo bookInfo) {
        // The stored record supplies savePath and md5 for deleting files. Removal and the deleted
        // mark still use the passed object when no record exists.
        DownloadBookInfo bi = DownloadHelper.findBookInfo(bookInfo.bookId, bookInfo.sourceId);
        if (bi != null) {
            DownloadHelper.deleteFilePaths(context, bi.savePath, bi.md5);
        }

        DownloadHelper.removeBook(context, bookInfo);
        DownloadHelper.markBookEpisodeDeleted(context, bookInfo);
        Intent intent = new Intent("download_delete_book_broadcast");
        intent.putExtra("detail_chapter_info", bookInfo);
        context.sendBroadcast(intent);
    }

    // 移除該下载对象
    public synchronized void removeTask(DownloadTask2 task) {
        // Reached through onDelete. The task leaves activeTasks before anything else, so its slot
        // frees even when the info is null.
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }

        DownloadBookInfo bookInfo = task.getDownloadInfo();
        if (bookInfo == null) {
            return;
        }

        deleteBook(bookInfo);
    }

    // 下载失败
    public synchronized void markFailed(DownloadTask2 task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }

        DownloadBookInfo bookInfo = task.getDownloadInfo();
        if (bookInfo == null)  {
            return;
        }

        // Progress and byte counts go back to zero, so a later attempt starts its counters fresh.
        bookInfo.downloadStatus = 4;
        bookInfo.progress = 0.0f;
        bookInfo.downloadedBytes = 0;

        DownloadHelper.updateBookChapter(context, bookInfo);
        Intent intent = new Intent("download_update_book_broadcast");
        intent.putExtra("download_detail_info", bookInfo.bookId);
        intent.putExtra("download_episode_id", bookInfo.sourceId);
        intent.putExtra("download_episode_index", bookInfo.sortIndex);
        intent.putExtra("download_episode_status", bookInfo.downloadStatus);
        context.sendBroadcast(intent);
    }

    /**
     * Unlike the other terminal handlers, this leaves activeTasks untouched and only marks the
     * chapter pending.
     */
    public synchronized void stopTask(DownloadTask2 task) {
        DownloadBookInfo bookInfo = task.getDownloadInfo();
        if (bookInfo == null)  return;
        this.markPending(bookInfo);
    }
    //下载等待
    public synchronized void markPending(DownloadBookInfo bookInfo) {
        if (bookInfo != null) {
            bookInfo.downloadStatus = 0;
            DownloadHelper.updateBookChapter(context, bookInfo);
        }

        // Carries the same four extras as every status broadcast here: book id, source id, sort
        // index and the new status.
        Intent intent = new Intent("download_update_book_broadcast");
        intent.putExtra("download_detail_info", bookInfo.bookId);
        intent.putExtra("download_episode_id", bookInfo.sourceId);
        intent.putExtra("download_episode_index", bookInfo.sortIndex);
        intent.putExtra("download_episode_status", bookInfo.downloadStatus);
        context.sendBroadcast(intent);
    }

    // 下载状态
    public synchronized void markDownloading(DownloadTask2 task) {
        // Called from onStart. The new status is persisted and broadcast before any progress
        // arrives.
        DownloadBookInfo bookInfo = task.getDownloadInfo();

        bookInfo.downloadStatus = 1;
        DownloadHelper.updateBookChapter(context, bookInfo);
        Intent intent = new Intent("download_update_book_broadcast");
        intent.putExtra("download_detail_info", bookInfo.bookId);
        intent.putExtra("download_episode_id", bookInfo.sourceId);
        intent.putExtra("download_episode_index", bookInfo.sortIndex);
        intent.putExtra("download_episode_status", bookInfo.downloadStatus);
        context.sendBroadcast(intent);
    }

    // 下载队列
    public void enqueueDownload(DownloadBookInfo bookInfo) {
        // Null is ignored. Without mounted external storage, a toast is shown and no task is
        // created.
        if (bookInfo == null) {
            return;
        }
        if (!StorageInfo.isExternalStorageMounted()){
            // enqueueAll gets here on a background thread, so the toast is shown from the main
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
            DownloadTask2 task = createTask(bookInfo);
            //更新界面
            bookInfo.downloadStatus = 6;
            DownloadHelper.updateBookChapter(context, bookInfo);

            this.enqueueTask(task);

        } catch (MalformedURLException e) {
            // When a task cannot be built, the error is only logged and nothing is queued or
            // marked.
            e.printStackTrace();
        }
    }

    /**
     * Each entry is looked up by bookId and sourceId, and the stored record, not the passed
     * object, is queued. Entries with no record are skipped. Unlike addDownloads, this does not
     * pause the queue.
     */
    public void enqueueAll(final List<DownloadBookInfo> infos) {

        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                for (DownloadBookInfo bookInfo : infos) {
                    DownloadBookInfo bi = DownloadHelper.findBookInfo(bookInfo.bookId, bookInfo.sourceId);
                    if (bi != null) {
                        enqueueDownload(bi);
                    }
                }
            }
        });
    }

    public void shutdown() {
        // Cleared first so that run() and any waiting take() stop before the queue and active
        // tasks are cancelled.
        running = false;
        this.cancelAll();
    }

    /**
     * 删除已下载章节
     */
    public synchronized void removeDownload(DownloadBookInfo bookInfo) {
        // 先从活动的下载任务取消
        for (int i = activeTasks.size()-1; i >= 0; i--) {
            // The first active match gets cancelAndDelete and the method returns at once. Nothing
            // is deleted here for an active task.
            DownloadTask2 task = activeTasks.get(i);

            DownloadBookInfo downloadBookInfo = task.getDownloadInfo();
            if (downloadBookInfo == null) continue;

            if (downloadBookInfo.bookId == bookInfo.bookId && downloadBookInfo.sourceId == bookInfo.sourceId) {
                task.cancelAndDelete();
                return;
            }
        }

        // queue.queue reaches the inner ConcurrentLinkedQueue directly. Its iterator tolerates the
        // removal below, and the method returns right after it.
        final Iterator<DownloadTask2> itor = queue.queue.iterator();
        while (itor.hasNext()) {
            DownloadTask2 task = itor.next();
            DownloadBookInfo downloadBookInfo = task.getDownloadInfo();
            if (downloadBookInfo == null) continue;

            if (downloadBookInfo.bookId == bookInfo.bookId && downloadBookInfo.sourceId == bookInfo.sourceId) {
                queue.remove(task);

                // A queued task never ran, so the book's files and records are deleted here
                // directly.
                deleteBook(downloadBookInfo);
                return;
            }
        }
        // 再从数据库直接取消
        DownloadBookInfo bi = DownloadHelper.findBookInfo(bookInfo.bookId, bookInfo.sourceId);
        if (bi != null) {
            deleteBook(bi);
        }
    }

    /**
     * Same pause, background loop and resume pattern as addDownloads, calling removeDownload for
     * each entry in order.
     */
    public synchronized void removeAll(final List<DownloadBookInfo> bookInfos) {
        if (bookInfos == null || bookInfos.isEmpty()) {
            return;
        }
        queue.pause();
        TaskRunner.execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                for (int i=0;i<bookInfos.size();i++){
                    removeDownload(bookInfos.get(i));
                }
                queue.resume();
            }
        });

    }

    @Override
    public void run() {
        super.run();

        // Each pass takes at most one task and records it as active under the lock, so take()'s
        // five-task limit counts it, then hands it to AsyncTaskExecutor. When the queue is empty
        // or paused, the loop just checks again.
        while (running) {
            DownloadTask2 task = null;
            if (queue.size() > 0 ) {
                task = queue.take();
                if (task != null) {
                    synchronized (this) {
                        activeTasks.add(task);
                    }
                    AsyncTaskExecutor.execute(task, new Void[0]);
                }
            }
        }
    }

    public int getActiveCount() {
        return activeTasks.size();
    }

    public int getQueuedCount() {
        return queue.size();
    }

    public int getTotalCount() {
        return getQueuedCount() + getActiveCount();
    }

    public boolean isRunning() {
        return running;
    }

    // 全部取消下载
    public synchronized void cancelAll() {
        // peekAt always yields the head, so this loop removes queue.size() heads and empties the
        // queue without running those tasks.
        for (int i = queue.size() - 1; i >= 0; i--) {
            DownloadTask2 task = queue.peekAt(i);
            queue.remove(task);
        }

        // Walks backwards because cancelTask removes the task from activeTasks, which would shift
        // later indexes in a forward loop.
        for (int i = activeTasks.size() - 1; i >= 0; i--) {
            DownloadTask2 task = activeTasks.get(i);
            if (task != null) {
                cancelTask(task);
            }
        }
    }

    /**
     * Calls onCancelled on the task directly, drops it from activeTasks and marks its chapter
     * pending. stopTask gets a new task built from the same info, since it reads only
     * getDownloadInfo().
     */
    public synchronized void cancelTask(DownloadTask2 task) {
        if (task== null) return;
        task.onCancelled();
        DownloadBookInfo bookInfo = task.getDownloadInfo();
        if (bookInfo == null) return;
        try {
            activeTasks.remove(task);
            this.stopTask(createTask(bookInfo));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    // 停止该章节的下载并置为等待状态
    public synchronized void addDownload(DownloadBookInfo bookInfo) {
        // 先从活动的下载任务取消
        for (int i = 0; i < activeTasks.size(); i++) {
            // Three places are checked in order. An active match is cancelled, and cancelTask
            // marks it pending. A queued match is pulled from the queue and its queued info is
            // marked pending. Otherwise the passed info itself is marked pending.
            DownloadTask2 task = activeTasks.get(i);
            if (task != null && task.getDownloadInfo().bookId == bookInfo.bookId
                    && task.getDownloadInfo().sourceId == bookInfo.sourceId) {
                cancelTask(task);
                return;
            }
        }

        final Iterator<DownloadTask2> itor = queue.queue.iterator();
        while (itor.hasNext()) {
            DownloadTask2 task = itor.next();
            DownloadBookInfo downloadBookInfo = task.getDownloadInfo();
            if (downloadBookInfo == null) continue;

            if (downloadBookInfo.bookId == bookInfo.bookId && downloadBookInfo.sourceId == bookInfo.sourceId) {
                queue.remove(task);
                this.markPending(downloadBookInfo);
                return;
            }
        }

        this.markPending(bookInfo);
    }

}
