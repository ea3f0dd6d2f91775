/*
 * Downloads every picture of one comic episode in order on an AsyncTask worker thread. Each
 * picture is written to a temporary file and renamed into place once complete. doInBackground
 * first gets the picture list, either the unfinished list kept by DownloadHelper or a fresh list
 * from the server, and sums the picture sizes into totalBytes. downloadedBytes then grows across
 * all pictures and drives the percentage reported to the TaskCallback, and each picture may hit a
 * retryable error up to three times in a row before the task fails. stop() and onCancelled() set
 * cancelled, which the copy loop checks before each 8 KB read, and onPostExecute picks the
 * callback from the return value, error, cancelled and userStopped.
 */
package com.sysato.comic.download.service;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;

import app.context.SdkConfig;
import app.download.DownloadHelper;
import app.download.StorageInfo;
import app.error.ConfigException;
import app.error.EmptyAppException;
import app.error.ValidationException;

import com.bravovio.web.HostTable;

import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.DownloadEpisodeInfo;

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

/**
 * Download task for episode
 */
public class EpisodeDownloadTask extends AsyncTask<Void, Integer, Long> {
    /**
     * cancelled is set by both stop() and onCancelled(), but userStopped only by stop(). When both
     * are true when the task finishes, onPostExecute reports a user cancel.
     */
    private volatile boolean cancelled = false;
    private volatile boolean userStopped = false;
    /**
     * Refreshed from preferences before each picture and checked after every chunk in copyStream.
     */
    private boolean canDownloadBy3g = true;
    /**
     * Server-reported length of the current picture, -1 when unknown; it credits progress for a
     * picture that already exists on disk.
     */
    private long contentLength;
    /**
     * Bytes counted toward totalBytes across all pictures; on resume it starts at the size of the
     * pictures already completed.
     */
    private long downloadedBytes;
    /**
     * Last percentage, 0 to 100, computed in onProgressUpdate.
     */
    private float progress;
    /**
     * Sum of all picture sizes, also stored in episodeInfo.lastUpdated so that a resumed task can
     * reuse it.
     */
    private long totalBytes;

    private String url;
    private File tempFile;
    private File finalFile;
    private Context context;
    private HttpURLConnection connection;
    private TaskCallback listener;
    private DownloadEpisodeInfo episodeInfo;

    private ApiComicPicturesResult pictureResult;
    /**
     * Reset to null before each attempt; a non-null value at the end makes onPostExecute report
     * failure.
     */
    private Throwable error = null;
    /**
     * Index of the next picture; advances only after a picture is finished or found already on
     * disk.
     */
    private int pictureIndex = 0;

    /**
     * Bytes written for the current picture so far; a retry subtracts it from downloadedBytes
     * because the temp file starts over. Example: a picture that times out after 16384 bytes
     * lowers downloadedBytes by 16384 and is fetched again from byte 0.
     */
    private int chunkBytes;

    /**
     * Creates EpisodeDownloadTask
     */
    public EpisodeDownloadTask(Context context, DownloadEpisodeInfo episodeInfo,
                               TaskCallback listener) throws MalformedURLException {
        this.context = context;
        this.episodeInfo = episodeInfo;
        this.listener = listener;
    }

    private void disconnectConnection() {
        if (connection != null) {
            connection.disconnect();
            // Clearing the field keeps openConnection from disconnecting the same connection
            // again.
            connection = null;
        }
    }

    /**
     * 关闭流通道
     *
     * @param inputStream  输入流
     * @param writer       写文件通道
     * @param outputStream 缓冲输入流
     */
    private void closeStreams(InputStream inputStream, RandomAccessFile writer,
                              BufferedInputStream outputStream) throws IOException {
        if (writer != null) {
            writer.close();
        }

        if (inputStream != null) {
            inputStream.close();
        }

        if (outputStream != null) {
            outputStream.close();
        }
    }

    /**
     * 拷贝数据流
     *
     * @param inputStream 下载数据流
     * @param writer      写文件流
     * @return 写入大小
     */
    private int copyStream(InputStream inputStream, RandomAccessFile writer)
            throws IOException, NetworkErrorException {
        // Returns -1 when either stream is missing; otherwise returns the bytes written for this
        // picture.
        if (inputStream == null || writer == null) {
            return -1;
        }

        BufferedInputStream bufferedIn = null;
        int byteCount = -1;
        try {
            byte[] data = new byte[8192];
            bufferedIn = new BufferedInputStream(inputStream, 8192);
            int readBytes = 0;
            do {
                try {
                    // Cancellation is checked before every read, so stop() takes effect within one
                    // chunk; the loop then ends and returns the partial count without throwing.
                    if (cancelled) {
                        break;
                    }
                    byteCount = bufferedIn.read(data, 0, 8192);
                    if (byteCount != -1) {
                        writer.write(data, 0, byteCount);

                        readBytes += byteCount;
                        chunkBytes = readBytes;
                        downloadedBytes += byteCount;
                        // Both values are cumulative over the episode, so the percentage covers
                        // all pictures, not only this one.
                        publishProgress((int) downloadedBytes, (int) totalBytes);

                        // After each written chunk: no network at all ends the task, and a
                        // connection with mobileConnected false ends it when canDownloadBy3g is
                        // false. doInBackground does not retry NetworkErrorException.
                        if (SdkConfig.networkConnected == false) {
                            throw new NetworkErrorException("Network Blocked.");
                        } else if (SdkConfig.networkConnected && SdkConfig.mobileConnected == false) {
                            if (canDownloadBy3g == false) {
                                throw new NetworkErrorException("only Wifi download");
                            }
                        }

                    }
                } catch (SocketTimeoutException e) {
                    // Rethrown with its own message; as an IOException it reaches the cleanup
                    // below.
                    throw new SocketTimeoutException("copy socket timeout");
                }
            } while (byteCount != -1);

            // On a normal end the connection and streams are closed here, so the caller only has
            // to rename the file.
            disconnectConnection();
            writer.close();
            bufferedIn.close();
            inputStream.close();
            return readBytes;
        } catch (IOException e) {
            disconnectConnection();
            closeStreams(inputStream, writer, bufferedIn);
            throw e;
        } catch (NetworkErrorException e) {
            disconnectConnection();
            closeStreams(inputStream, writer, bufferedIn);
            throw e;
        } catch (ArrayIndexOutOfBoundsException e) {
            disconnectConnection();
            closeStreams(inputStream, writer, bufferedIn);
            throw e;
        }
    }

    /**
     * Deletes temporary file
     */
    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    private long download() throws NetworkErrorException, IOException, ConfigException, EmptyAppException, ValidationException {
        return downloadFile();
    }

    /**
     * The connection is opened before the existence check so that contentLength is known even when
     * the picture is already saved; that case throws ValidationException, which doInBackground
     * counts as done. Storage is checked against the reported length before any byte is written,
     * and a length of -1 always passes that check.
     */
    private long downloadFile() throws NetworkErrorException, IOException, ConfigException, EmptyAppException, ValidationException {
        if (SdkConfig.networkConnected == false) {
            throw new NetworkErrorException("Network Blocked.");
        }

        connection = openConnection(url);
        connection.connect();
        contentLength = connection.getContentLength();
        if (finalFile.exists()) {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            throw new ValidationException("file is exist, url = " + url);
        }

        long remain = StorageInfo.getAvailableBytes();
        if (contentLength > remain) {
            throw new ConfigException("Sdcard No Memory.");
        }

        InputStream inputStream = connection.getInputStream();
        // Mode "rw" creates the file; doInBackground deletes any old temp file first, so writing
        // starts at offset 0.
        RandomAccessFile randomAccessFile = new DownloadFileWriter(tempFile, "rw");
        return copyStream(inputStream, randomAccessFile);
    }

    /**
     * Pass-through subclass: write behaves exactly like RandomAccessFile.write.
     */
    private final class DownloadFileWriter extends RandomAccessFile {
        public DownloadFileWriter(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
        }
    }

    /**
     * 连接
     *
     * @param urlString url地址
     * @return HttpURLConnection连接
     */
    private HttpURLConnection openConnection(String urlString) throws IOException {
        // A previous picture's connection, if still held, is closed before a new one replaces it.
        if (connection != null) {
            connection.disconnect();
        }

        // HostTable may rewrite the host, while the Referer header keeps the URL as given.
        URL url = new URL(HostTable.rewrite(urlString));
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Connection", "keep-alive");
        urlConnection.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.2.2)");
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        urlConnection.setRequestProperty("Accept", "*/*");
        urlConnection.setRequestProperty("x-GETzip", "supported");
        urlConnection.setRequestProperty("Referer", urlString);
        urlConnection.setRequestProperty("Cache-Control", "no-cache");
        // 15 s to connect and 10 s between reads; a read timeout surfaces as
        // SocketTimeoutException, which doInBackground retries.
        urlConnection.setConnectTimeout(15 * 1000);
        urlConnection.setReadTimeout(10 * 1000);

        return urlConnection;
    }

    @Override
    protected Long doInBackground(Void... voids) {
        // This -1 leaves error null, so onPostExecute reports a failure with a null throwable.
        if (!DownloadHelper.canDownload(context)) {
            return -1L;
        }

        // A stored unfinished list means a resume; a missing or empty one means a fresh start.
        pictureResult = DownloadHelper.loadUnfinishedPictures(context, episodeInfo);
        if (pictureResult == null || pictureResult.pictures == null || pictureResult.pictures.length <= 0) {
            //request service
            pictureResult = HttpApi.loadComicPictures(episodeInfo.bookId);
            if (pictureResult == null || !"success".equals(pictureResult.status) || pictureResult.pictures == null) {
                error = new NetworkErrorException("Getting Episode Url Return NULL.");
                return -1L;
            }

            // On a fresh start the picture count and each picture are stored so a later run can
            // resume from them.
            DownloadHelper.updateEpisodePictureCount(context, episodeInfo.episodeId, episodeInfo.bookId, pictureResult.pictures.length);
            for (int i = 0, len = pictureResult.pictures.length; i < len; i++) {
                DownloadHelper.insertPicture(context, pictureResult.pictures[i], episodeInfo);
                totalBytes += pictureResult.pictures[i].size;
            }

        } else {

            // On resume the total saved by a previous run is reused, and progress starts at the
            // size of the pictures already finished.
            totalBytes = episodeInfo.lastUpdated;
            downloadedBytes = DownloadHelper.getCompletedPictureSize(context, episodeInfo);
            // A saved total of 0 means none was recorded; the list is fetched again only to re-sum
            // the sizes, and no pictures are inserted again.
            if (totalBytes == 0L) {
                pictureResult = HttpApi.loadComicPictures(episodeInfo.bookId);
                if (pictureResult == null || !"success".equals(pictureResult.status) || pictureResult.pictures == null) {
                    error = new NetworkErrorException("Getting Episode Url Return NULL.");
                    return -1L;
                }

                DownloadHelper.updateEpisodePictureCount(context, episodeInfo.episodeId, episodeInfo.bookId, pictureResult.pictures.length);
                for (int i = 0, len = pictureResult.pictures.length; i < len; i++) {
                    totalBytes += pictureResult.pictures[i].size;
                }
            }

        }

        // Example: pictures of 100000, 150000 and 50000 bytes give totalBytes 300000, saved here
        // before any download starts.
        episodeInfo.lastUpdated = totalBytes;

        long downloadedFileSize = 0;
        ApiComicPicturesResult.ApiPictureResult picture;
        int tryCount = 0;
        while (pictureIndex < pictureResult.pictures.length) {
            picture = pictureResult.pictures[pictureIndex];
            canDownloadBy3g = PrefsHelper.canDownloadBy3g(context);
            // tryCount counts consecutive failures of the current picture, and the third one ends
            // the task; continue skips the reset at the bottom, so the retries add up.
            if (tryCount >= 3) {
                error = new NetworkErrorException("Out Of Try Time.");
                return -1L;
            }

            url = picture.imageUrl;
            String originalPicturePath = DownloadHelper.buildTempPicturePath(episodeInfo.checksum, url);
            tempFile = new File(originalPicturePath);
            // Any leftover temp file is deleted so that each attempt starts from zero bytes.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile = new File(originalPicturePath);

            String picturePath = DownloadHelper.buildPicturePath(episodeInfo.checksum, picture.imageUrl);
            finalFile = new File(picturePath);

            try {
                error = null;
                downloadedFileSize = download();

            } catch (NetworkErrorException e) {
                // No network, or mobile download not allowed: abort without retry.
                error = e;
                break;

            } catch (SocketTimeoutException e) {
                // An error caused by stop() ends the loop with error still null, so onPostExecute
                // reports a cancel rather than a failure.
                if (userStopped)
                    break;

                error = e;
                tryCount++;
                // Retries the same picture: progress from the failed attempt is removed and
                // pictureIndex is not advanced.
                downloadedBytes -= chunkBytes;
                chunkBytes = 0;
                continue;

            } catch (IOException e) {
                if (userStopped)
                    break;

                error = e;
                tryCount++;
                downloadedBytes -= chunkBytes;
                chunkBytes = 0;
                continue;

            } catch (EmptyAppException e) {
                if (userStopped)
                    break;

                error = e;
                tryCount++;
                downloadedBytes -= chunkBytes;
                chunkBytes = 0;
                continue;

            } catch (ConfigException e) {
                // Not enough storage for this picture: abort without retry.
                error = e;
                break;

            } catch (ArrayIndexOutOfBoundsException e) {
                error = e;
                break;

            } catch (ValidationException e) {
                // Final file already exists: its reported length is added to downloadedBytes and
                // clamped to totalBytes. Example: with a total of 300000, 280000 already counted
                // and an existing 50000-byte picture, the sum 330000 is clamped to 300000.
                error = null;
                this.downloadedBytes += contentLength;
                if (this.downloadedBytes >= this.totalBytes) {
                    this.downloadedBytes = this.totalBytes;
                }
                publishProgress((int) this.downloadedBytes, (int) this.totalBytes);
                downloadedFileSize = 0;
            }

            disconnectConnection();
            // After a stop, pictureIndex is not advanced and the temp file is not renamed.
            if (isStopped()) {
                break;
            }
            pictureIndex++;
            // Status 1 while the bytes fall short of the total, 2 once they reach it; the episode
            // is saved after every handled picture, including one that was already on disk.
            if (!isStopped() && error == null) {
                //complete this picture, save episode
                episodeInfo.fileSize = downloadedBytes;
                if (episodeInfo.fileSize < totalBytes) {
                    episodeInfo.downloadStatus = 1;
                } else {
                    episodeInfo.fileSize = totalBytes;
                    episodeInfo.downloadStatus = 2;
                }
                episodeInfo.lastUpdated = totalBytes;
                DownloadHelper.saveEpisode(context, episodeInfo);

                // The rename happens only after the save; the final file's existence is what
                // downloadFile later treats as already downloaded.
                tempFile.renameTo(finalFile);
                chunkBytes = 0;//reset chunkBytes, but not reset downloadedByte
            }
            // Reached only when the loop moves on to the next picture.
            tryCount = 0;
        }

        // Returns the size of the last picture written, or 0 if it already existed, not the
        // episode total; onPostExecute sees failure only through -1 or a non-null error.
        return downloadedFileSize;
    }


    /**
     * Returns the episode being downloaded
     */
    public DownloadEpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public final float getProgress() {
        return progress;
    }

    public final long getDownloadedBytes() {
        return downloadedBytes;
    }

    public boolean isStopped() {
        // True after either stop() or onCancelled(), not only after a user stop.
        return cancelled;
    }

    /**
     * Cancels current task
     */
    public void stop() {
        // Calls AsyncTask's own no-arg onCancelled, not the override below, and never calls
        // cancel(), so the worker runs on until the copy loop sees the flag, and onPostExecute
        // then fires. A second call, made when cancelled is already set, reports onTaskCancelled
        // directly.
        super.onCancelled();
        if (cancelled) {
            //has been stopped already
            if (listener != null) {
                listener.onTaskCancelled(this);
            }
            return;
        }
        userStopped = true;
        cancelled = true;
    }

    @Override
    protected void onPostExecute(Long result) {
        // A -1 result or a recorded error means failure. Otherwise the task is cancelled if the
        // user stopped it, paused if it was cancelled otherwise, and succeeded if not. The listener
        // is always null-checked before any temp-file cleanup runs.
        if (result != -1L && error == null) {
            if (cancelled && listener != null) {
                deleteTempFile();
                if (userStopped) {
                    listener.onTaskCancelled(this);
                } else {
                    listener.onTaskPaused(this);
                }
            } else {
                if (listener != null) {
                    listener.onTaskSucceeded(this);
                }
            }
        } else {
            if (listener != null) {
                deleteTempFile();
                listener.onTaskFailed(this, error);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 1) {
            int current = values[0];
            int total = values[1];
            // Example: current 75000 of total 300000 gives 25.0; a total of 0 leaves progress and
            // the listener untouched.
            if (total > 0) {
                progress = (float) ((1.0 * current / (1.0 * total)) * 100);
                if (listener != null) {
                    listener.onProgressChanged(this);
                }
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        cancelled = true;
        if (true) {
            if (listener != null) {
                listener.onTaskPaused(this);
            }
        }
    }


    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        if (listener != null) {
            listener.onTaskStarted(this);
        }
    }
}
