/*
 * Caches ad media files in an "admedia/" folder on external storage when mounted, otherwise in the
 * cache directory. Each file is named by a hash of its URL path. Preload calls put the URL into a
 * static in-flight set and queue a MediaDownloadTask on the "other" runner. Every exit of the task
 * removes the URL again, so the set describes pending work, not files on disk. All access to the
 * set goes through static synchronized methods on the class lock, so each check and add is atomic.
 * Before a download, the oldest files by modification time are deleted so the folder stays at ten
 * entries. selectMediaFile picks the variant whose bitrate is nearest the preferred one.
 */
package com.bravovio.ad.media;

import android.text.TextUtils;

import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import com.bravovio.ad.AdManager;
import com.bravovio.ad.modules.ApiVastAdResult.Creative;
import com.bravovio.ad.modules.ApiVastAdResult.MediaFile;
import com.bravovio.util.HashUtils;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * 处理广告媒体缓存相关功能的工具类
 *
 */
public class AdMediaCache {

    /**
     * trimOldFiles leaves at most nine entries before a download, counting every entry in the
     * folder, including temp files.
     */
    private static final int MAX_FILE_COUNT = 10;
    /**
     * Appended to the final path to name the temporary file that is passed with it to
     * HttpConnectUtils.download.
     */
    private static final String TEMP_FILE_SUFFIX = "_tmp";
    /**
     * Attempts per round. With the second round below, one task tries at most four downloads.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * 正在预加载的Url集合
     */
    private static HashSet<String> preloadingUrls = new HashSet<String>();
    /**
     * Entries mark a url whose download is queued or running, not a file on disk. Every exit of
     * MediaDownloadTask.download removes its url.
     */
    private static synchronized void addPreloadingUrl(String url) {
        preloadingUrls.add(url);
    }

    /**
     * 媒体下载任务
     *
     */
    private static class MediaDownloadTask extends BackgroundTask {

        // 下载地址
        private String url;
        // 文件内容校验和
        private String checksum;

        /**
         * With no checksum, any downloaded or existing file is accepted without verification.
         */
        public MediaDownloadTask(String url) {
            this.url = url;
        }

        public MediaDownloadTask(String url, String checksum) {
            this.url = url;
            this.checksum = checksum;
        }
        
        @Override
        protected void doInBackground() {
            // If the folder cannot be created, the URL is still removed from the in-flight set so
            // that a later preload can try again.
            String mediaDirPath = getMediaDirectory();
            if (!ensureDirectory(mediaDirPath)) {
                removePreloadingUrl(url);
                return;
            }

            // 计算缓存文件路径
            String mediaFilePath = buildCachePath(mediaDirPath, url);
            File mediaFile = new File(mediaFilePath);
            // A cache hit needs an existing regular file and either no checksum or a
            // case-insensitive hash match. A mismatch falls through and downloads again.
            if (mediaFile.exists() && mediaFile.isFile() &&
                    (TextUtils.isEmpty(checksum) || checksum.equalsIgnoreCase(HashUtils.hashFile(mediaFile)))) {
                // Touching the file makes it the newest, so trimOldFiles removes it last.
                mediaFile.setLastModified(System.currentTimeMillis()); // 修改时间防止被清理
                removePreloadingUrl(url); // 预加载任务已完成
                return;
            }

            // Trims before downloading so that the new file has room within the ten-entry limit.
            trimOldFiles(mediaDirPath);
            String tmpFilePath = mediaFilePath + TEMP_FILE_SUFFIX;
            File tmpFile = new File(tmpFilePath);
            final HttpRequest request = new HttpRequest(url);
            int tryCount = 0;
            while (tryCount < RETRY_COUNT) {
                // A download that succeeds but fails the checksum is deleted and counts as one
                // attempt.
                if (HttpConnectUtils.download(request, mediaFile, tmpFile)) {
                    if (TextUtils.isEmpty(checksum) || checksum.equalsIgnoreCase(HashUtils.hashFile(mediaFile))) {
                        removePreloadingUrl(url); // 预加载任务已完成
                        return; // 下载成功。
                    } else {
                        mediaFile.delete();
                    }
                }
                ++tryCount;
            }
            // 下载失败，删除临时文件后重试
            if (tryCount == RETRY_COUNT && tmpFile.exists() && tmpFile.isFile() && tmpFile.delete()) {
                tryCount = 0;
                while (tryCount < RETRY_COUNT) {
                    if (HttpConnectUtils.download(request, mediaFile, tmpFile)) {
                        if (TextUtils.isEmpty(checksum) || checksum.equalsIgnoreCase(HashUtils.hashFile(mediaFile))) {
                            removePreloadingUrl(url); // 预加载任务已完成
                            return; // 下载成功。
                        } else {
                            mediaFile.delete();
                        }
                    }
                    ++tryCount;
                }
            }
            // All failed paths end here, leaving the URL free to be preloaded again.
            removePreloadingUrl(url); // 预加载任务已完成
        }

    }

    /**
     * 预加载视频
     * @param mediaFile MediaFile对象
     */
    public static synchronized void preloadMedia(MediaFile mediaFile) {
        // A null file is ignored, and no checksum is passed. isCached here means the URL is
        // already in flight, which prevents queueing a duplicate.
        if (mediaFile != null) {
            if (!isCached(mediaFile)) {
                addPreloadingUrl(mediaFile.url); // 标记正在预加载
                TaskRunner.execute(
                        "other",
                        new MediaDownloadTask(mediaFile.url)
                );
            }
        }
    }

    /**
     * 根据Url预加载并缓存媒体文件
     * @param url 文件Url
     * @param checksum 文件内容校验和，如果为空则不进行校验
     */
    public static synchronized void preloadUrl(String url, String checksum) {
        // Duplicate requests for a URL that is still in flight are dropped, even if they carry a
        // different checksum.
        if (url != null) {
            if (!isPreloadingUrl(url)) {
                addPreloadingUrl(url); // 标记正在预加载
                TaskRunner.execute(
                        "other",
                        new MediaDownloadTask(url, checksum)
                );
            }
        }
    }

    // 获取广告媒体文件下载目录路径
    private static String getMediaDirectory() {
        // The root is chosen on each call, so files saved under one root are not found after the
        // mount state changes.
        if (SdkConfig.externalStorageMounted) {
            return SdkConfig.externalStoragePath + "admedia/";
        } else {
            return SdkConfig.cacheDirPath + "admedia/";
        }
    }

    // 计算mediaUrl文件在mediaDirPath下的缓存路径
    private static String buildCachePath(String mediaDirPath, String mediaUrl) {
        StringBuilder pathBuilder = new StringBuilder(mediaDirPath);

        // 缓存文件名取url去掉协议和主机后部分的哈希
        int index = mediaUrl.indexOf('/', 8);
        if (index >= 0) {
            mediaUrl = mediaUrl.substring(index + 1);
        }
        pathBuilder.append(HashUtils.hash(mediaUrl));

        return pathBuilder.toString();
    }

    /**
     * 获取MediaFile文件的缓存路径<br>
     * 如果本地没有缓存文件，则返回null
     * @param mediaFile 需要获取缓存路径的MediaFile
     * @return 如果没有本地缓存文件，则返回null，否则返回文件缓存路径
     */
    public static String getCachedPath(MediaFile mediaFile) {
        // Creates the folder if needed, and returns the path of any existing file without checking
        // its checksum.
        if (mediaFile == null) {
            return null;
        }

        String mediaDirPath = getMediaDirectory();
        File mediaDir = new File(mediaDirPath);
        if ((mediaDir.exists() && mediaDir.isDirectory()) ||
                mediaDir.mkdirs()) {
            String filePath = buildCachePath(mediaDirPath, mediaFile.url);
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                return filePath;
            }
        }

        return null;
    }

    /**
     * 获取广告媒体文件下载地址
     * @return mediaFile为空时返回空
     */
    public static String getMediaUrl(MediaFile mediaFile) {
        if (mediaFile == null) {
            return null;
        }

        return mediaFile.url;
    }

    /**
     * 从Creative对象中选出最合适的MediaFile
     * @param creative Creative对象
     * @return 最适合的文件
     */
    public static MediaFile selectMediaFile(Creative creative) {
        // A null creative, a missing array or an empty array gives null.
        if (creative == null || creative.mediaFiles == null || creative.mediaFiles.length <= 0) {
            return null;
        }

        if (creative.mediaFiles.length > 1) {
            // 在mp4格式（或未标明格式）的视频中，
            // 选择码率与优先码率最接近的一个。
            int bitrate = AdManager.getCinemaPriorBitrate();
            int selectedIndex = 0;
            int absDiff = Integer.MAX_VALUE;
            MediaFile mediaFile;
            for (int i = 0, len = creative.mediaFiles.length; i < len; ++i) {
                mediaFile = creative.mediaFiles[i];
                // Only non-null entries with no type, or with a type containing "mp4", compete. If
                // none qualify, index 0 is returned whatever it holds.
                if (mediaFile != null && (mediaFile.type == null || mediaFile.type.contains("mp4"))) {
                    int diff = Math.abs(mediaFile.bitrate - bitrate);
                    // The strict less-than keeps the earlier entry on ties. For example, bitrates
                    // 400, 800 and 1200 with a preference of 900 give differences of 500, 100 and
                    // 300, so index 1 is chosen.
                    if (diff < absDiff) {
                        selectedIndex = i;
                        absDiff = diff;
                        // 码率完全相同时直接选择该文件
                        if(absDiff == 0){
                            break;
                        }
                    }
                }
            }
            return creative.mediaFiles[selectedIndex];
        } else {
            return creative.mediaFiles[0];
        }
    }

    /**
     * MediaFile媒体文件是否正在预加载
     * @param mediaFile 需要检查的MediaFile
     * @return 是否正在预加载
     */
    public static synchronized boolean isCached(MediaFile mediaFile) {
        // True only while the URL is queued or downloading. It does not look at the disk, and
        // getCachedPath is what checks for a file.
        return mediaFile != null &&
                mediaFile.url != null &&
                preloadingUrls.contains(mediaFile.url);
    }

    // 判断指定Url是否正在预加载
    private static synchronized boolean isPreloadingUrl(String url) {
        return url != null && preloadingUrls.contains(url);
    }

    // 确保指定路径文件夹存在
    private static boolean ensureDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        return (directory.exists() && directory.isDirectory())  ||
                directory.mkdirs();
    }

    // 清理旧的广告文件
    private static void trimOldFiles(String directoryPath) {
        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        // Counts every entry in the folder, including temporary and unrelated files.
        int fileCount = files.length;
        if (fileCount < MAX_FILE_COUNT) {
            return;
        }
        // 以文件修改时间升序排列
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });
        // For example, twelve entries delete the three oldest, leaving nine so that the new
        // download makes ten. Failed deletes are not retried.
        int deleteCount = fileCount - MAX_FILE_COUNT + 1; // 留一个空位给将要缓存的文件
        for (int i = 0; i < deleteCount; ++i) {
            files[i].delete();
        }
    }

    // 从正在预加载的Url集合中移除指定Url
    private static synchronized void removePreloadingUrl(String url) {
        preloadingUrls.remove(url);
    }

}
