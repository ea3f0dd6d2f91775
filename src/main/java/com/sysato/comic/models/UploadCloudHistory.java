/*
 * Single flat record for syncing reading history of comics, books, audiobooks and videos. Each
 * per-kind nested class takes the common fields from BaseHistory and adds its own position data. A
 * constructor per kind flattens one such object into this record, and a matching to* method
 * rebuilds that kind, carrying back only the fields that kind owns. Fields with @JSONField bind to
 * the snake_case keys of the sync payload, and copyFrom overwrites one record in place from
 * another.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * 上传的纯粹的本地历史数据
 */
@JSONType
public class UploadCloudHistory {

    /**
     * The fields from type through status are common to every kind, and all four constructors and
     * all four to* methods copy them.
     */
    @JSONField(name = "type")
    public int type;

    @JSONField(name = "cartoon_id")
    public int cartoonId;

    @JSONField(name = "episode_count")
    public int episodeCount;

    @JSONField(name = "episode_id")
    public int episodeId;

    @JSONField(name = "episode_index")
    public int episodeIndex;

    @JSONField(name = "author")
    public String author;

    @JSONField(name = "image_url")
    public String imageUrl;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "status")
    public int status;

    @JSONField(name = "operating_time")
    public long operatingTime;  // 当前操作的时间

    public int historyStatus;    // 用于判断当前的历史记录状态, -1 表示未设置

    /**
     * Used by comics and books; audio and video records leave it at 0.
     */
    @JSONField(name = "page_index")
    public int pageIndex;   // 当前阅读的 index

    /**
     * Set only from ComicHistory.
     */
    @JSONField(name = "offset")
    public float offset;    // 漫画使用的偏移量

    /**
     * Set from audiobook and video histories; comic and book records leave it at 0.
     */
    @JSONField(name = "position")
    public long position;   // 当前阅读的位置
    /**
     * pathIndex and pathPosition are filled only from VideoHistory.
     */
    @JSONField(name = "path_index")
    public long pathIndex;  // 多资源文件
    @JSONField(name = "path_position")
    public long pathPosition;   // 多资源文件的播放位置

    /**
     * Leaves every numeric field at 0 and every string at null, including historyStatus, which
     * therefore does not read as unset.
     */
    public UploadCloudHistory() {
    }

    /**
     * Copies the common fields plus historyStatus, pageIndex and offset; position and the path
     * fields stay 0.
     */
    public UploadCloudHistory(ComicHistory comicHistory) {
        this.type = comicHistory.type;
        this.cartoonId = comicHistory.cartoonId;
        this.episodeCount = comicHistory.episodeCount;
        this.episodeId = comicHistory.episodeId;
        this.episodeIndex = comicHistory.episodeIndex;
        this.author = comicHistory.author;
        this.imageUrl = comicHistory.imageUrl;
        this.name = comicHistory.name;
        this.status = comicHistory.status;
        // operatingTime is a long and is copied unchanged by every conversion in both directions.
        this.operatingTime = comicHistory.operatingTime;
        this.historyStatus = comicHistory.historyStatus;
        this.pageIndex = comicHistory.pageIndex;
        this.offset = comicHistory.offset;
    }

    /**
     * Copies the common fields, historyStatus and pageIndex; offset, position and the path fields
     * stay 0.
     */
    public UploadCloudHistory(BookHistory bookHistory) {
        this.type = bookHistory.type;
        this.cartoonId = bookHistory.cartoonId;
        this.episodeCount = bookHistory.episodeCount;
        this.episodeId = bookHistory.episodeId;
        this.episodeIndex = bookHistory.episodeIndex;
        this.author = bookHistory.author;
        this.imageUrl = bookHistory.imageUrl;
        this.name = bookHistory.name;
        this.status = bookHistory.status;
        this.operatingTime = bookHistory.operatingTime;
        this.historyStatus = bookHistory.historyStatus;
        this.pageIndex = bookHistory.pageIndex;
    }

    /**
     * Copies the common fields, historyStatus and position; pageIndex, offset and the path fields
     * stay 0.
     */
    public UploadCloudHistory(AudioBookHistory audioBookHistory) {
        this.type = audioBookHistory.type;
        this.cartoonId = audioBookHistory.cartoonId;
        this.episodeCount = audioBookHistory.episodeCount;
        this.episodeId = audioBookHistory.episodeId;
        this.episodeIndex = audioBookHistory.episodeIndex;
        this.author = audioBookHistory.author;
        this.imageUrl = audioBookHistory.imageUrl;
        this.name = audioBookHistory.name;
        this.status = audioBookHistory.status;
        this.operatingTime = audioBookHistory.operatingTime;
        this.historyStatus = audioBookHistory.historyStatus;
        this.position = audioBookHistory.position;
    }

    /**
     * Copies the common fields, historyStatus, position and both path fields; pageIndex and offset
     * stay 0.
     */
    public UploadCloudHistory(VideoHistory videoHistory) {
        this.type = videoHistory.type;
        this.cartoonId = videoHistory.cartoonId;
        this.episodeCount = videoHistory.episodeCount;
        this.episodeId = videoHistory.episodeId;
        this.episodeIndex = videoHistory.episodeIndex;
        this.author = videoHistory.author;
        this.imageUrl = videoHistory.imageUrl;
        this.name = videoHistory.name;
        this.status = videoHistory.status;
        this.operatingTime = videoHistory.operatingTime;
        this.historyStatus = videoHistory.historyStatus;
        this.position = videoHistory.position;
        this.pathIndex = videoHistory.pathIndex;
        this.pathPosition = videoHistory.pathPosition;
    }

    /**
     * Rebuilds a ComicHistory from the common fields plus pageIndex and offset. historyStatus is
     * not carried back, so the result holds 0 there.
     */
    public ComicHistory toComicHistory() {
        ComicHistory comicHistory = new ComicHistory();
        comicHistory.type = this.type;
        comicHistory.cartoonId = this.cartoonId;
        comicHistory.episodeCount = this.episodeCount;
        comicHistory.episodeId = this.episodeId;
        comicHistory.episodeIndex = this.episodeIndex;
        comicHistory.author = this.author;
        comicHistory.imageUrl = this.imageUrl;
        comicHistory.name = this.name;
        comicHistory.status = this.status;
        comicHistory.operatingTime = this.operatingTime;

        comicHistory.pageIndex = this.pageIndex;
        comicHistory.offset = this.offset;
        return comicHistory;
    }

    /**
     * Same pattern for books: the common fields plus pageIndex, with historyStatus left at 0 in
     * the result.
     */
    public BookHistory toBookHistory() {
        BookHistory bookHistory = new BookHistory();
        bookHistory.type = this.type;
        bookHistory.cartoonId = this.cartoonId;
        bookHistory.episodeCount = this.episodeCount;
        bookHistory.episodeId = this.episodeId;
        bookHistory.episodeIndex = this.episodeIndex;
        bookHistory.author = this.author;
        bookHistory.imageUrl = this.imageUrl;
        bookHistory.name = this.name;
        bookHistory.status = this.status;
        bookHistory.operatingTime = this.operatingTime;

        bookHistory.pageIndex = this.pageIndex;
        return bookHistory;
    }

    /**
     * Audiobook counterpart: the common fields plus position, with historyStatus left at 0.
     */
    public AudioBookHistory toAudioBookHistory() {
        AudioBookHistory audioBookHistory = new AudioBookHistory();
        audioBookHistory.type = this.type;
        audioBookHistory.cartoonId = this.cartoonId;
        audioBookHistory.episodeCount = this.episodeCount;
        audioBookHistory.episodeId = this.episodeId;
        audioBookHistory.episodeIndex = this.episodeIndex;
        audioBookHistory.author = this.author;
        audioBookHistory.imageUrl = this.imageUrl;
        audioBookHistory.name = this.name;
        audioBookHistory.status = this.status;
        audioBookHistory.operatingTime = this.operatingTime;

        audioBookHistory.position = this.position;
        return audioBookHistory;
    }

    /**
     * Video counterpart: the common fields plus position, pathIndex and pathPosition, with
     * historyStatus left at 0. A record built from a VideoHistory returns its position and path
     * values unchanged this way.
     */
    public VideoHistory toVideoHistory() {
        VideoHistory videoHistory = new VideoHistory();
        videoHistory.type = this.type;
        videoHistory.cartoonId = this.cartoonId;
        videoHistory.episodeCount = this.episodeCount;
        videoHistory.episodeId = this.episodeId;
        videoHistory.episodeIndex = this.episodeIndex;
        videoHistory.author = this.author;
        videoHistory.imageUrl = this.imageUrl;
        videoHistory.name = this.name;
        videoHistory.status = this.status;
        videoHistory.operatingTime = this.operatingTime;

        videoHistory.position = this.position;
        videoHistory.pathIndex = this.pathIndex;
        videoHistory.pathPosition = this.pathPosition;
        return videoHistory;
    }

    /**
     * Only -1 counts as unset; a record from the no-argument constructor holds 0 and so reads as
     * set.
     */
    public boolean isHistoryStatusUnset() {
        return this.historyStatus == -1;
    }

    /**
     * Common fields of the four per-kind histories. Because the class is private, code outside
     * this class sees these fields only through the public subclasses.
     */
    private static class BaseHistory {
        public int type;

        public int cartoonId;

        public int episodeCount;

        public int episodeId;

        public int episodeIndex;

        public String author;

        public String imageUrl;

        public String name;

        public int status;

        /**
         * Kept as a long on every kind and on the flat record, so no conversion narrows it.
         */
        public long operatingTime;  // 当前操作的时间

        /**
         * Copied into the flat record by each constructor but never written back by the to*
         * methods.
         */
        public int historyStatus; // 用于判断当前的历史记录状态
    }

    /**
     * Video history adding a position plus a resource index and the position within that resource.
     */
    public static class VideoHistory extends BaseHistory {
        public long position;   // 当前阅读的位置

        public long pathIndex;  // 多资源文件
        public long pathPosition;   // 多资源文件的播放位置

        /**
         * Labels follow the snake_case JSON key names, not the Java field names.
         */
        @Override
        public String toString() {
            return "VideoHistory{" +
                    "type=" + type +
                    ", cartoon_id=" + cartoonId +
                    ", episode_count=" + episodeCount +
                    ", episode_id=" + episodeId +
                    ", episode_index=" + episodeIndex +
                    ", author='" + author + '\'' +
                    ", image_url='" + imageUrl + '\'' +
                    ", name='" + name + '\'' +
                    ", status=" + status +
                    ", operating_time=" + operatingTime +
                    ", history_status=" + historyStatus +
                    ", position=" + position +
                    ", path_index=" + pathIndex +
                    ", path_position=" + pathPosition +
                    '}';
        }
    }

    /**
     * Book history adding only a page index.
     */
    public static class BookHistory extends BaseHistory {
        public int pageIndex;

        @Override
        public String toString() {
            return "BookHistory{" +
                    "type=" + type +
                    ", cartoon_id=" + cartoonId +
                    ", episode_count=" + episodeCount +
                    ", episode_id=" + episodeId +
                    ", episode_index=" + episodeIndex +
                    ", author='" + author + '\'' +
                    ", image_url='" + imageUrl + '\'' +
                    ", name='" + name + '\'' +
                    ", status=" + status +
                    ", operating_time=" + operatingTime +
                    ", history_status=" + historyStatus +
                    ", page_index=" + pageIndex +
                    '}';
        }
    }

    /**
     * Comic history adding a page index and a float offset.
     */
    public static class ComicHistory extends BaseHistory {

        public int pageIndex;   // 当前阅读的 index

        public float offset;

        @Override
        public String toString() {
            return "ComicHistory{" +
                    "type=" + type +
                    ", cartoon_id=" + cartoonId +
                    ", episode_count=" + episodeCount +
                    ", episode_id=" + episodeId +
                    ", episode_index=" + episodeIndex +
                    ", author='" + author + '\'' +
                    ", image_url='" + imageUrl + '\'' +
                    ", name='" + name + '\'' +
                    ", status=" + status +
                    ", operating_time=" + operatingTime +
                    ", history_status=" + historyStatus +
                    ", page_index=" + pageIndex +
                    ", offset=" + offset +
                    '}';
        }
    }

    /**
     * Audiobook history adding a long position.
     */
    public static class AudioBookHistory extends BaseHistory {

        public long position;

        @Override
        public String toString() {
            return "AudioBookHistory{" +
                    "type=" + type +
                    ", cartoon_id=" + cartoonId +
                    ", episode_count=" + episodeCount +
                    ", episode_id=" + episodeId +
                    ", episode_index=" + episodeIndex +
                    ", author='" + author + '\'' +
                    ", image_url='" + imageUrl + '\'' +
                    ", name='" + name + '\'' +
                    ", status=" + status +
                    ", operating_time=" + operatingTime +
                    ", history_status=" + historyStatus +
                    ", position=" + position +
                    '}';
        }
    }

    /**
     * Overwrites this record in place from another, including historyStatus and every per-kind
     * field. cartoonId is not copied, so the receiver keeps its own id even when another's
     * differs.
     */
    public void copyFrom(UploadCloudHistory another) {
        this.type = another.type;
        this.episodeCount = another.episodeCount;
        this.episodeId = another.episodeId;
        this.episodeIndex = another.episodeIndex;
        this.author = another.author;
        this.imageUrl = another.imageUrl;
        this.name = another.name;
        this.status = another.status;
        this.operatingTime = another.operatingTime;
        this.historyStatus = another.historyStatus;

        this.pageIndex = another.pageIndex;
        this.offset = another.offset;
        // Per-kind fields are copied whatever the type, so a comic record copied from a video
        // record takes on its position and path values.
        this.position = another.position;
        this.pathIndex = another.pathIndex;
        this.pathPosition = another.pathPosition;
    }

    /**
     * Prints every field, placing historyStatus last rather than after operating_time as the
     * per-kind toString methods do.
     */
    @Override
    public String toString() {
        return "UploadCloudHistory{" +
                "type=" + type +
                ", cartoon_id=" + cartoonId +
                ", episode_count=" + episodeCount +
                ", episode_id=" + episodeId +
                ", episode_index=" + episodeIndex +
                ", author='" + author + '\'' +
                ", image_url='" + imageUrl + '\'' +
                ", name='" + name + '\'' +
                ", status=" + status +
                ", operating_time=" + operatingTime +
                ", page_index=" + pageIndex +
                ", offset=" + offset +
                ", position=" + position +
                ", path_index=" + pathIndex +
                ", path_position=" + pathPosition +
                ", history_status=" + historyStatus +
                '}';
    }
}
