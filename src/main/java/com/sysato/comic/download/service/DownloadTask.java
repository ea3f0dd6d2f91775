/*
 * Downloads one audio episode as an AsyncTask. doInBackground fetches the episode's content URL
 * through HttpApi, streams the response into a temp file, renames it to the episode path and saves
 * the book record. It makes up to three counted attempts on network, timeout and I/O errors. The
 * UI-thread callbacks report start, progress and the final outcome to a DownloadTaskListener,
 * using the error field set by the background work. The volatile stopped and removeOnCancel flags
 * are set from other threads by stopDownload or onCancelled and are checked by the copy loop and
 * the retry loop.
 */
package com.sysato.comic.download.service;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravovio.web.HostTable;
import com.sysato.comic.apps.ComicApps;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.models.ApiSoundFictionContentGetContentResult;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;

import app.context.SdkApplication;
import app.context.SdkConfig;
import app.download.DownloadHelper;
import app.download.StorageInfo;
import app.error.ConfigException;
import app.error.ValidationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * The Long result is the byte count from the last copy, 0 when the file already existed, or -1 on
 * failure.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {
    private static final String TAG = ComicLog.tagFor(DownloadTask.class);
    private DownloadAudioBookInfo bookInfo;
    private DownloadTaskListener listener;
    private HttpURLConnection connection;
    private File targetFile;
    private File tempFile;

    /**
     * Taken from the content result in doInBackground before any connection opens.
     */
    private String url;
    /**
     * Grows chunk by chunk during a copy, drops to zero after a timeout or I/O error, and rises by
     * the book size when the file already exists.
     */
    private long downloadedBytes;
    /**
     * Percentage from 0 to 100, computed only in onProgressUpdate.
     */
    private float progress;
    private volatile boolean stopped = false;
    /**
     * Set only by stopDownload. When set, timeouts and I/O errors stop counting as attempts and
     * onPostExecute deletes the final file.
     */
    private volatile boolean removeOnCancel = false;
    /**
     * Used only for the free-space check.
     */
    private long contentLength;
    /**
     * Copied from bookInfo.size and used as the progress denominator.
     */
    private long totalSize;
    /**
     * Re-read from preferences on every run before the first attempt.
     */
    private boolean canDownloadBy3g = true;
    /**
     * The failure onPostExecute passes to onTaskFailed. It stays null on success and on a stop
     * before attempts run out.
     */
    private Throwable error = null;

    /**
     * Only stores its arguments. The URL, files and sizes are filled in by doInBackground.
     */
    public DownloadTask(DownloadAudioBookInfo bookInfo, DownloadTaskListener listener) throws MalformedURLException {
        this.bookInfo = bookInfo;
        this.listener = listener;
    }

    /**
     * Nulling the field keeps openConnection and later cleanup from disconnecting the same
     * connection twice.
     */
    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void closeStreams(InputStream is, RandomAccessFile os, BufferedInputStream bis) throws IOException {
        if (os != null) {
            os.close();
        }
        if (is != null) {
            is.close();
        }
        if (bis != null) {
            bis.close();
        }
    }

    /**
     * Reads chunks of up to 8 KiB, writes each at the file's current position and adds it to
     * downloadedBytes. It stops at end of stream or once stopped is set, and returns the bytes
     * written in this call. For example, a 20,000-byte body read as 8192, 8192 and 3616 returns
     * 20000. It returns -1 if either stream is null, and on any of the three caught exceptions it
     * closes the connection and streams and rethrows.
     */
    private int copyStream(InputStream is, RandomAccessFile os) throws IOException, NetworkErrorException {
        if (is == null || os == null) return -1;

        BufferedInputStream bis = null;
        try {
            byte[] mBuffer = new byte[8*1024];
            int totalWrittenCount = 0;
            int readCount;
            bis = new BufferedInputStream(is, 8*1024);

            int writeCount;
            while (!stopped) {
                try {
                    readCount = bis.read(mBuffer, 0, mBuffer.length);
                    if (readCount != -1) {
                        os.write(mBuffer, 0, readCount);
                        downloadedBytes += readCount;
                        writeCount = readCount + totalWrittenCount;

                        ComicLog.logSilent(TAG, "Download completed successfully. name is = " + bookInfo.title);
                        // Sends the downloaded and total byte pair that onProgressUpdate turns
                        // into a percentage.
                        publishProgress(new Integer[]{(int) downloadedBytes, (int) totalSize});

                        // The network flags are checked after every chunk. A NetworkErrorException
                        // here counts as an attempt in doInBackground.
                        if (!SdkConfig.networkConnected) {
                            throw new NetworkErrorException("Network Blocked.");
                        }

                        // Throws when the network flag is set, the mobile flag is not, and
                        // canDownloadBy3g is false.
                        if (SdkConfig.networkConnected && !SdkConfig.mobileConnected && !canDownloadBy3g) {
                            throw new NetworkErrorException("only Wifi download");
                        }
                    } else {
                        writeCount = totalWrittenCount;
                        publishProgress(new Integer[]{(int) downloadedBytes, (int) totalSize});
                        break;
                    }

                    totalWrittenCount = writeCount;
                } catch (SocketTimeoutException e) {
                    // Rethrown with a fixed message. The IOException handler below closes
                    // everything and passes it on, and doInBackground catches it as a timeout.
                    throw new SocketTimeoutException("copy socket timeout");
                }
            }
            closeConnection();
            os.close();
            bis.close();
            is.close();
            return totalWrittenCount;
        } catch (IOException e) {
            closeConnection();
            closeStreams(is, os, bis);
            throw e;
        } catch (NetworkErrorException e) {
            closeConnection();
            closeStreams(is, os, bis);
            throw e;
        } catch (ArrayIndexOutOfBoundsException e) {
            closeConnection();
            closeStreams(is, os, bis);
            throw e;
        }
    }

    /**
     * Removes the final episode file named by bookInfo.filePath. It does nothing when the path is
     * empty and ignores the delete result.
     */
    private void deleteDownloadedFile() {
        if (bookInfo != null && !TextUtils.isEmpty(bookInfo.filePath)) {
            File file = new File(bookInfo.filePath);
            file.delete();
        }
    }

    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    private long startDownload() throws NetworkErrorException, IOException, ConfigException, ValidationException {
        return doDownload();
    }

    /**
     * The order is: network flag, connect, read the length, existing-file check, free-space check,
     * copy. The connection is opened before the existing-file check.
     */
    private long doDownload() throws NetworkErrorException, IOException, ConfigException, ValidationException {
        if (!SdkConfig.networkConnected) {
            throw new NetworkErrorException("Network Blocked.");
        }
        connection = this.openConnection(url);
        connection.connect();
        contentLength = connection.getContentLength();

        // A target file whose length equals bookInfo.size counts as already downloaded. For
        // example, with size 5,000,000 and a file of that length, the temp file is removed and
        // ValidationException tells doInBackground to treat it as success.
        if (targetFile != null && targetFile.exists() && targetFile.length() == bookInfo.size) {
            // 移除temp文件
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }

            downloadedBytes += bookInfo.size;
            throw new ValidationException("file is exist, url = " + url);
        }

        long available = StorageInfo.getAvailableBytes();
        // getContentLength() is -1 when the server sends no length, which always passes this
        // check.
        if (contentLength > available) {
            throw new ConfigException("Sdcard No Memory.");
        }

        InputStream inputStream = connection.getInputStream();
        // Mode rw creates the temp file if needed, and writing starts at offset 0.
        RandomAccessFile rs = new RandomAccessFile(tempFile, "rw");
        int get = copyStream(inputStream, rs);

        ComicLog.logSilent(TAG, "Download completed successfully. get size from request is =" + contentLength);
        ComicLog.logSilent(TAG, "Download completed successfully. has download is =" + downloadedBytes);
        ComicLog.logSilent(TAG, "Download completed successfully. name is = " + bookInfo.title);
        ComicLog.logSilent(TAG, "Download completed successfully. total size is = " + totalSize);
        return get;
    }

    /**
     * Disconnects the connection from any earlier attempt before opening a new one.
     */
    private HttpURLConnection openConnection(String urlString) throws IOException {
        if (connection != null) {
            connection.disconnect();
        }

        // Only the HostTable-rewritten address is opened. The Referer header keeps the original
        // string.
        URL url = new URL(HostTable.rewrite(urlString));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.2.2)");
        // Asks for an uncompressed body, so the stream's byte count matches the content length.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("x-GETzip", "supported");
        conn.setRequestProperty("Referer", urlString);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setConnectTimeout(15 * 1000);
        // A read stalled longer than 10 s raises SocketTimeoutException inside copyStream.
        conn.setReadTimeout(10 * 1000);
        return conn;
    }

    @Override
    protected Long doInBackground(Void... params) {
        // Returns -1 with error still null. onPostExecute still takes its failure branch.
        if (!DownloadHelper.canDownload(SdkApplication.getInstance())) {
            return -1L;
        }
        ComicLog.logSilent(TAG, "doInBackground: DownloadTask getDownloadAudioChapterUrls");
        long total = 0;

        totalSize = bookInfo.size;
        // Reset here and set to the full size only after a successful, unstopped run.
        bookInfo.downloadSize = 0;
        // obtain a content item
        ApiSoundFictionContentGetContentResult result = HttpApi.loadSoundFictionContent(bookInfo.episodeId);
        if (result != null && result.isSuccess() && !TextUtils.isEmpty(result.content)) {
            DownloadHelper.updateAudioBookContent(result, bookInfo);
            canDownloadBy3g = PrefsHelper.canDownloadBy3g(SdkApplication.getInstance());
            url = result.content;
            String temPath = DownloadHelper.getTempEpisodePath(bookInfo.audioBookId, url);
            tempFile = new File(temPath);
            // A temp file from an earlier run is removed first. If it cannot be deleted, the task
            // fails without connecting.
            if (tempFile.exists() && !tempFile.delete()) {
                error = new IllegalArgumentException("delete exist file failed");
                return -1L;
            }
            tempFile = new File(temPath);

            String downloadPath = DownloadHelper.getEpisodePath(bookInfo.audioBookId, url);
            if (TextUtils.isEmpty(downloadPath)) {
                error = new IllegalArgumentException("file downloadPath(local file path) is null");
                bookInfo.downloadStatus = 4;
                return -1L;
            }

            bookInfo.filePath = downloadPath;
            targetFile = new File(downloadPath);
            boolean succeed = false;
            int tryTime = 0;
            Exception e = null;

            // tryTime counts network errors always, and timeouts and other I/O errors except after
            // stopDownload; too little free space sets it to three at once. The loop ends on
            // success, at three counted failures or once stopped.
            do {
                try {
                    total = startDownload();
                    // A failed rename ends the task at once, without another attempt.
                    boolean renamed = tempFile.renameTo(targetFile);
                    if (renamed) {
                        succeed = true;
                    } else {
                        error = new IllegalArgumentException("tem file rename real file name failed");
                        return -1L;
                    }
                } catch (NetworkErrorException e1) {
                    e = e1;
                    ++tryTime;
                    ComicLog.logSilent(TAG, "DownloadTask: NetworkErrorException url = " + url);
                } catch (SocketTimeoutException e1) {
                    ComicLog.logSilent(TAG, "DownloadTask: SocketTimeoutException url = " + url);
                    if (!removeOnCancel) {
                        e = e1;
                        ++tryTime;
                    } else {
                        e = null;
                    }

                    ComicLog.logSilent(TAG, "DownloadTask: SocketTimeoutException e = " + e1.getMessage());

                    ComicLog.logSilent(TAG, "SocketTimeoutException tryTime = " + tryTime);
                    downloadedBytes = 0;
                } catch (IOException e1) {
                    ComicLog.logSilent(TAG, "DownloadTask: IOException url = " + url);
                    if (!removeOnCancel) {
                        ++tryTime;
                        e = e1;
                    } else {
                        e = null;
                    }

                    ComicLog.logSilent(TAG, "IOException tryTime = " + tryTime);
                    ComicLog.logSilent(TAG, "DownloadTask: IOException e = " + e1.getMessage());
                    // Progress restarts from zero after an I/O error or a timeout.
                    downloadedBytes = 0;
                } catch (ConfigException e1) {
                    e = e1;
                    // Too little free space jumps straight to the attempt limit, so there is no
                    // retry.
                    tryTime = 3;
                    ComicLog.logSilent(TAG, "DownloadTask: NoMemoryException url = " + url);
                } catch (ArrayIndexOutOfBoundsException e1){
                    // Recorded but not counted, so this case alone repeats the attempt until
                    // success or stop.
                    e = e1;
                    ComicLog.logSilent(TAG, "DownloadTask: ArrayIndexOutOfBoundsException url = " + url);
                } catch (ValidationException e1) {
                    ComicLog.logSilent(TAG, "DownloadTask: FileAlreadyExistException url =" + url);
                    publishProgress(new Integer[]{(int) downloadedBytes, (int) totalSize});
                    // The file was already complete, so this counts as success with total 0.
                    succeed = true;
                    total = 0;
                }
            } while (!succeed && tryTime < 3 && !stopped);

            // error is set only when attempts ran out. For example, two timeouts followed by
            // stopDownload leave tryTime at 2 and error null, so onPostExecute takes its
            // success-or-stopped branch.
            if (tryTime >= 3 && e != null) {
                error = e;
            }
            closeConnection();
            if (isStopped()) {
                ComicLog.logSilent(ComicApps.CLASS_NAME, "interrupt is true");
            }

            // Only an unstopped run with no error stores the full size and status 2 and saves the
            // record.
            if (!isStopped() && error == null) {
                bookInfo.downloadSize = bookInfo.size;
                bookInfo.downloadStatus = 2;
                DownloadHelper.saveAudioBook(bookInfo);
            }
        } else {
            error = new NetworkErrorException("Getting Episode Url Return NULL.");
            bookInfo.downloadStatus = 4;
            return -1L;
        }
        return total;
    }

    public DownloadAudioBookInfo getBookInfo() {
        return bookInfo;
    }

    public final float getProgress() {
        return progress;
    }

    public final long getDownloadedBytes() {
        return downloadedBytes;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Can be called from any thread. The copy loop sees stopped at its next chunk. The final file
     * is deleted and onTaskStopped runs right away, on the caller's thread.
     */
    public void stopDownload() {
        removeOnCancel = true;
        stopped = true;
        deleteDownloadedFile();

        if (listener != null) {
            listener.onTaskStopped(this);
        }
    }

    @Override
    protected void onPostExecute(Long total) {
        // Failure means a -1 result or a recorded error: the temp file is deleted and onTaskFailed
        // runs. Otherwise a stopped task deletes its temp file, and an unstopped one reports
        // completion.
        if (total != -1L && error == null) {
            if (stopped && listener != null) {
                deleteTempFile();
                // stopDownload already reported onTaskStopped.
                if (removeOnCancel) {
                    deleteDownloadedFile();
                } else {
                    listener.onTaskCancelled(this);
                }
            } else if (listener != null) {
                listener.onTaskCompleted(this);
            }
        } else if (listener != null) {
            deleteTempFile();
            listener.onTaskFailed(this, error);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        stopped = true;

        if (listener != null) {
            listener.onTaskCancelled(this);
        }
    }

    @Override
    protected void onPreExecute() {

        if (listener != null) {
            listener.onTaskStarted(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 1) {
            int downloadedBytes = values[0];
            int totalSize = values[1];

            if (totalSize > 0) {
                ComicLog.logSilent(TAG, "totalSize = " + totalSize);
                progress = (float) ((downloadedBytes * 1.0) / (totalSize * 1.0) * 100);
                if (listener != null) {
                    listener.onTaskProgress(this);
                }
            }
        }
    }
}
