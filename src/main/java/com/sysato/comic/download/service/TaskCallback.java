package com.sysato.comic.download.service;

/**
 * onTaskCancelled may be called from stop() or from the background thread in doInBackground. The
 * other callbacks come through AsyncTask's main-thread hooks.
 */
public interface TaskCallback {
    /**
     * Called on download start
     */
    void onTaskStarted(EpisodeDownloadTask task);

    /**
     * Called on download succeed
     */
    void onTaskSucceeded(EpisodeDownloadTask task);

    /**
     * Called on download progress changed
     */
    void onProgressChanged(EpisodeDownloadTask task);

    /**
     * Called on download pause
     */
    void onTaskPaused(EpisodeDownloadTask task);

    /**
     * Called on task cancel
     */
    void onTaskCancelled(EpisodeDownloadTask task);

    /**
     * Called on download failure
     */
    void onTaskFailed(EpisodeDownloadTask task, Throwable throwable);
}
