/*
 * Callbacks through which DownloadTask reports start, stop, failure with its cause, cancellation,
 * completion and progress.
 */
package com.sysato.comic.download.service;

public interface DownloadTaskListener {
    void onTaskStarted(DownloadTask task);
    void onTaskStopped(DownloadTask task);
    void onTaskFailed(DownloadTask task, Throwable e);
    void onTaskCancelled(DownloadTask task);
    void onTaskCompleted(DownloadTask task);
    void onTaskProgress(DownloadTask task);
}
