/*
 * Downloads the two files of a book chapter on an AsyncTask background thread and reports each
 * stage to a DownloadListener. doInBackground takes the chapter's two URLs from a locally saved
 * result or from HttpApi. For each URL it streams the response into a temp file through
 * writeToFile, renames the file to its final path, and retries failed attempts. Progress flows
 * from writeToFile through publishProgress to onProgressUpdate. onPostExecute picks the error,
 * complete, pause or delete callback from the result, the stored error and the stopped and deleted
 * flags, which cancelAndDelete and onCancelled set from outside.
 */
package com.sysato.comic.download.service;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.context.SdkConfig;
import app.download.DownloadHelper;
import app.download.StorageInfo;
import app.error.ConfigException;
import app.error.EmptyAppException;
import app.error.ValidationException;

import com.bravovio.web.HostTable;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.book.BookChapterResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadTask2 extends AsyncTask<Void, Integer, Long> {
    private HttpURLConnection connection;
    private Context context;
    private DownloadBookInfo downloadInfo;
    private File finalFile;
    private DownloadListener listener;
    private File tempFile;
    private String url;
    /**
     * Bytes written so far across both files, plus the length of any skipped file; reset to 0
     * after a timeout or other I/O failure.
     */
    private long downLoadedBytes;
    /**
     * Response length from the latest connection, -1 when the server gave none; used only in the
     * free-storage check.
     */
    private long contentLength;
    /**
     * Percent set by onProgressUpdate.
     */
    private float progress;
    /**
     * Written by cancelAndDelete and onCancelled and read by the download loops on the background
     * thread, hence volatile.
     */
    private volatile boolean stopped = false;
    private volatile boolean deleted = false;
    /**
     * Guarded by claimDeleteNotice so onDelete is reported at most once.
     */
    private boolean deleteNotified = false;
    /**
     * Stays true until doInBackground reads the preference.
     */
    private boolean canDownloadBy3g = true;
    /**
     * Copied from downloadInfo.lastUpdated; the denominator for progress.
     */
    private long totalBytes;
    /**
     * Error that ended the download; any non-null value makes onPostExecute report onError.
     */
    private Throwable error = null;

    public DownloadTask2(Context context, DownloadBookInfo downloadInfo, DownloadListener listener) throws MalformedURLException {
        this.context = context;
        this.downloadInfo = downloadInfo;
        this.listener = listener;
    }

    private void closeConnection() {
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    /**
     * Closes output, then input, then the buffered wrapper; an exception from an earlier close
     * skips the later ones.
     */
    private void closeStreams(InputStream input, RandomAccessFile output, BufferedInputStream bis) throws IOException {
        if (output != null) {
            output.close();
        }
        if (input != null) {
            input.close();
        }
        if (bis != null) {
            bis.close();
        }
    }

    /**
     * Copies the stream to output in 8192-byte chunks until end of stream or until stopped is set,
     * and returns the bytes copied in this call, or -1 if either stream is null. After each chunk
     * it publishes progress and throws NetworkErrorException if the network flag is off, or if
     * mobileConnected and canDownloadBy3g are both false. On return, and on an I/O, network or
     * index error, the connection and streams are closed first.
     */
    private int writeToFile(InputStream input, RandomAccessFile output) throws IOException, NetworkErrorException {
        if (input == null || output == null) {
            return -1;
        }
        int total = 0;
        BufferedInputStream bufferedInput = null;
        try {
            byte[] buffer = new byte[8192];
            bufferedInput = new BufferedInputStream(input, 8192);
            while (!this.stopped) {
                try {
                    int read = bufferedInput.read(buffer, 0, buffer.length);
                    if (read != -1) {
                        output.write(buffer, 0, read);
                        this.downLoadedBytes += (long) read;
                        int downloaded = (int) this.downLoadedBytes;
                        int totalSize = (int) this.totalBytes;
                        publishProgress(Integer.valueOf(downloaded), Integer.valueOf(totalSize));
                        total += read;
                        if (!SdkConfig.networkConnected) {
                            throw new NetworkErrorException("Network Blocked.");
                        }
                        if (!(SdkConfig.mobileConnected || this.canDownloadBy3g)) {
                            throw new NetworkErrorException("only Wifi download");
                        }
                        continue;
                    }
                    // At end of stream, a final update with the same counts is sent before the
                    // break below; a stop leaves the loop without it.
                    publishProgress(Integer.valueOf((int) this.downLoadedBytes), Integer.valueOf((int) this.totalBytes));
                } catch (SocketTimeoutException e) {
                    // Rethrown as a new SocketTimeoutException with its own message; being an
                    // IOException, it then passes through the cleanup below.
                    throw new SocketTimeoutException("copy socket timeout");
                }
                break;
            }
            closeConnection();
            output.close();
            bufferedInput.close();
            input.close();
            return total;
        } catch (IOException e) {
            closeConnection();
            closeStreams(input, output, bufferedInput);
            throw e;
        } catch (NetworkErrorException e) {
            closeConnection();
            closeStreams(input, output, bufferedInput);
            throw e;
        } catch (ArrayIndexOutOfBoundsException e) {
            closeConnection();
            closeStreams(input, output, bufferedInput);
            throw e;
        }
    }

    /**
     * Removes the files at the paths doInBackground stored in savePath and md5; empty paths are
     * skipped.
     */
    private void deleteDownloadFiles() {
        if (this.downloadInfo != null) {
            if (!TextUtils.isEmpty(this.downloadInfo.savePath)) {
                new File(this.downloadInfo.savePath).delete();
            }
            if (!TextUtils.isEmpty(this.downloadInfo.md5)) {
                new File(this.downloadInfo.md5).delete();
            }
        }

    }

    private void deleteTempFile() {
        if (this.tempFile != null && this.tempFile.exists()) {
            this.tempFile.delete();
        }
    }

    private long attemptDownload() throws NetworkErrorException, IOException, ConfigException, EmptyAppException, ValidationException {
        return doDownload();
    }

    /**
     * Throws NetworkErrorException at once when the network flag is off. Otherwise it connects and
     * skips the file if the final file already exists with length lastUpdated >> 1. For example,
     * lastUpdated 4096 and a 2048-byte file add 2048 credited bytes, delete any temp file and end
     * the attempt through ValidationException. A content length above free storage throws
     * ConfigException, which doInBackground does not retry.
     */
    private long doDownload() throws NetworkErrorException, IOException, ConfigException, EmptyAppException, ValidationException {
        if (SdkConfig.networkConnected) {
            this.connection = openConnection(this.url);
            this.connection.connect();
            // getContentLength gives -1 when the length is unknown, which passes the storage check
            // below.
            this.contentLength = (long) this.connection.getContentLength();
            if (this.finalFile != null && this.finalFile.exists() && this.finalFile.length() == this.downloadInfo.lastUpdated >> 1) {
                if (this.tempFile != null && this.tempFile.exists()) {
                    this.tempFile.delete();
                }
                this.downLoadedBytes += this.downloadInfo.lastUpdated >> 1;
                throw new ValidationException("file is exist, url = " + this.url);
            }
            long available = StorageInfo.getAvailableBytes();
            if (this.contentLength > available) {
                throw new ConfigException("Sdcard No Memory.");
            }
            InputStream inputStream = this.connection.getInputStream();
            // writeToFile closes this writer and the connection when it returns or throws an I/O,
            // network or index error.
            return writeToFile(inputStream, new ResumableFileWriter(this.tempFile, "rw"));
        }
        throw new NetworkErrorException("Network Blocked.");
    }

    /**
     * Disconnects any earlier connection, then opens one to the URL as rewritten by HostTable,
     * sending the original URL as Referer. Accept-Encoding identity asks for an uncompressed body,
     * and the 10-second read timeout surfaces as the SocketTimeoutException handled in
     * writeToFile.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        if (this.connection != null) {
            this.connection.disconnect();
        }
        this.connection = (HttpURLConnection) new URL(HostTable.rewrite(url)).openConnection();
        this.connection.setRequestProperty("Connection", "keep-alive");
        this.connection.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.2.2)");
        this.connection.setRequestProperty("Accept-Encoding", "identity");
        this.connection.setRequestProperty("Accept", "*/*");
        this.connection.setRequestProperty("x-GETzip", "supported");
        this.connection.setRequestProperty("Referer", url);
        this.connection.setRequestProperty("Cache-Control", "no-cache");
        this.connection.setConnectTimeout(15000);
        this.connection.setReadTimeout(10000);
        return this.connection;
    }

    @Override
    protected Long doInBackground(Void... arg0) {
        long mBytesDownloaded = 0;
        if (!DownloadHelper.canDownload(context)) {
            return -1L;
        }
        this.totalBytes = this.downloadInfo.lastUpdated;
        this.downloadInfo.downloadedBytes = 0;
        // A chapter result saved locally is used as is; only a fetched one is checked for success
        // and for both URLs.
        BookChapterResult data = DownloadHelper.loadUnfinishedChapter(this.context, this.downloadInfo.sourceId);
        if (data == null) {
            data = HttpApi.fetchBookChapter(this.downloadInfo.sourceId);
            if (data == null || !data.isSuccess() || TextUtils.isEmpty(data.chapterData) || TextUtils.isEmpty(data.simplifiedFileUrl)) {
                this.error = new NetworkErrorException("Getting Episode Url Return NULL.");
                this.downloadInfo.downloadStatus = 4;
                return -1L;
            }
        }
        this.canDownloadBy3g = PrefsHelper.canDownloadBy3g(this.context);
        // Index 0 is downloaded first and its final path goes to savePath; index 1 uses the
        // alternate path form (the true flag) and its final path goes to md5.
        String[] download = new String[]{data.chapterData, data.simplifiedFileUrl};
        String jsonPath;
        // The attempt counter restarts for each file
        int count = 0;
        for (int i = 0; i < download.length; i++) {
            this.url = download[i];
            count = 0;
            jsonPath = DownloadHelper.buildTempChapterPath(this.downloadInfo.bookId, this.url, i == 1);
            this.tempFile = new File(jsonPath);
            // An old temp file is deleted because the rw writer starts at offset 0 and would leave
            // stale bytes past the new end.
            if (this.tempFile.exists()) {
                this.tempFile.delete();
                this.tempFile = new File(jsonPath);
            }
            String path = DownloadHelper.buildChapterPath(this.downloadInfo.bookId, this.url, i == 1);
            // An empty final path stops the whole download with status 4 before any request for
            // this file.
            if (TextUtils.isEmpty(path)) {
                this.error = new IllegalArgumentException("Url LENGTH < 2");
                this.downloadInfo.downloadStatus = 4;
                return -1L;
            }
            if (i == 0) {
                this.downloadInfo.savePath = path;
            } else {
                this.downloadInfo.md5 = path;
            }
            this.finalFile = new File(path);
            Exception errorFromLastAttempt;
            // Each file gets up to three attempts on network, timeout, I/O and
            // EmptyAppException failures. Success sets count to 3. Config and index errors stop
            // at once; a stop ends the attempts after the current one.
            do {
                try {
                    mBytesDownloaded = attemptDownload();
                    this.tempFile.renameTo(this.finalFile);
                    count = 3;
                    errorFromLastAttempt = null;
                } catch (NetworkErrorException e) {
                    // When the task was deleted, the failure is neither counted nor kept;
                    // cancelAndDelete also sets stopped, so the loop ends after this attempt.
                    if (!this.deleted) {
                        count++;
                        errorFromLastAttempt = e;
                    } else {
                        errorFromLastAttempt = null;
                    }
                } catch (SocketTimeoutException e) {
                    if (!this.deleted) {
                        count++;
                        errorFromLastAttempt = e;
                    } else {
                        errorFromLastAttempt = null;
                    }
                    // A timeout discards the whole byte count, including any earlier file's bytes,
                    // and the next attempt rewrites the temp file from the start.
                    this.downLoadedBytes = 0;
                } catch (IOException e) {
                    if (!this.deleted) {
                        errorFromLastAttempt = e;
                        count++;
                    } else {
                        errorFromLastAttempt = null;
                    }
                    this.downLoadedBytes = 0;
                } catch (EmptyAppException e) {
                    if (!this.deleted) {
                        count++;
                        errorFromLastAttempt = e;
                    } else {
                        errorFromLastAttempt = null;
                    }
                    mBytesDownloaded = 0;
                } catch (ConfigException e) {
                    errorFromLastAttempt = e;
                    count = 3;
                } catch (ArrayIndexOutOfBoundsException e) {
                    errorFromLastAttempt = e;
                    count = 3;
                } catch (ValidationException e) {
                    // The skipped file's bytes, added in doDownload, are published so progress
                    // moves as if they were downloaded; the error stays null, so the next file
                    // follows.
                    publishProgress(Integer.valueOf((int) this.downLoadedBytes), Integer.valueOf((int) this.totalBytes));
                    count = 3;
                    mBytesDownloaded = 0;
                    errorFromLastAttempt = null;
                }
            } while (count < 3 && !this.stopped);
            // An error left after the attempts ends the loop over both files. A stop with no error
            // moves on to the next file, whose first attempt still runs because the retry loop
            // tests stopped only after it.
            if (errorFromLastAttempt != null) {
                this.error = errorFromLastAttempt;
                break;
            }
        }
        closeConnection();
        isStopped();
        // Success is recorded only when not stopped and no error remains: downloadedBytes becomes
        // lastUpdated, and status 2 is saved together with both chapter URLs.
        if (!isStopped() && this.error == null) {
            this.downloadInfo.downloadedBytes = this.downloadInfo.lastUpdated;
            this.downloadInfo.downloadStatus = 2;
            DownloadHelper.updateBookChapter(this.context, this.downloadInfo);
            DownloadHelper.saveChapterUrls(this.context, data, this.downloadInfo);
        }
        // A task deleted while running reports onDelete here, on the background thread, unless
        // cancelAndDelete already claimed it.
        if (this.deleted && this.stopped && this.listener != null && claimDeleteNotice()) {
            this.listener.onDelete(this);
        }

        return mBytesDownloaded;

    }

    public DownloadBookInfo getDownloadInfo() {
        return this.downloadInfo;
    }

    public final float getProgress() {
        return this.progress;
    }

    public final long getDownloadedBytes() {
        return this.downLoadedBytes;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Claims the delete notice before raising the flags, so doInBackground and onPostExecute,
     * seeing deleted afterwards, cannot report onDelete a second time. The saved files are removed
     * immediately, even while a download is still in progress.
     */
    public void cancelAndDelete() {
        boolean notify = claimDeleteNotice();
        this.deleted = true;
        this.stopped = true;
        deleteDownloadFiles();
        if (notify && this.listener != null) {
            this.listener.onDelete(this);
        }
    }

    /**
     * Synchronized because the UI thread and the background thread may both try to report
     * deletion; only the first caller gets true.
     */
    private synchronized boolean claimDeleteNotice() {
        if (this.deleteNotified) {
            return false;
        }
        this.deleteNotified = true;
        return true;
    }

    @Override
    protected void onPostExecute(Long result) {
        // A -1 result or any stored error counts as failure even when stopped; a refused
        // canDownload gives -1 with a null error, so onError receives null.
        if (result.longValue() == -1 || this.error != null) {
            if (this.listener != null) {
                deleteTempFile();
                this.listener.onError(this, this.error);
            }
        } else if (!this.stopped || this.listener == null) {
            if (this.listener != null) {
                this.listener.onComplete(this);
            }
        } else {
            // Stopped with a listener: the partial temp file is discarded. A deleted task also
            // loses its final files, with onDelete reported once per task, otherwise onPause.
            deleteTempFile();
            if (this.deleted) {
                deleteDownloadFiles();
                if (claimDeleteNotice()) {
                    this.listener.onDelete(this);
                }
            } else {
                this.listener.onPause(this);
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        this.stopped = true;
        if (this.listener != null) {
            this.listener.onPause(this);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.listener != null) {
            this.listener.onStart(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 1) {
            int downloadedBytes = values[0].intValue();
            int totalBytes = values[1].intValue();
            if (totalBytes > 0) {
                this.progress = (float) (((double) downloadedBytes) / (((double) totalBytes) * 1.0d) * 100.0d);
                if (this.listener != null) {
                    this.listener.onProgress(this);
                }
            }
        }
    }

    /**
     * Passes every write straight to RandomAccessFile, so it behaves as a plain file opened with
     * the mode given.
     */
    private final class ResumableFileWriter extends RandomAccessFile {
        public ResumableFileWriter(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
        }
    }
}
