/*
 * Callbacks that DownloadTask2 invokes as a download starts, progresses, completes, pauses, fails
 * or is deleted.
 */
package com.sysato.comic.download.service;

public interface DownloadListener {
    void onStart(DownloadTask2 task);

    void onError(DownloadTask2 task, Throwable error);

    void onPause(DownloadTask2 task);

    void onDelete(DownloadTask2 task);

    void onProgress(DownloadTask2 task);

    void onComplete(DownloadTask2 task);
}
