/*
 * Row model for one downloaded audio-book episode: Room stores it in download_audio_book_chapter,
 * and it can also be passed between Android components as a Parcelable. The no-argument
 * constructor fills default values, copyFrom copies every field except rowId, and the Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. As a Comparator it
 * orders instances by episodeIndex, lowest first.
 */
package com.sysato.comic.db.download;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Comparator;

@Entity(tableName = "download_audio_book_chapter")
public class DownloadAudioBookInfo implements Parcelable, Comparator {

    // 数据库中需要的字段
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int rowId;

    @ColumnInfo(name = "audio_book_id")
    public int audioBookId;

    @ColumnInfo(name = "title")
    public String title;

    @ColumnInfo(name = "episode_id")
    public int episodeId;

    @ColumnInfo(name = "download_status")
    public int downloadStatus;

    @ColumnInfo(name = "episode_index")
    public int episodeIndex;

    @ColumnInfo(name = "download_size")
    public long downloadSize;

    @ColumnInfo(name = "file_path")
    public String filePath;

    @ColumnInfo(name = "url")
    public String url;

    @ColumnInfo(name = "download_percent")
    public float downloadPercent;

    @ColumnInfo(name = "size")
    public long size;

    @ColumnInfo(name = "file_status")
    public int fileStatus;

    /**
     * The ids and the index start at -1, fileStatus at -1 and downloadStatus at 4. rowId stays at
     * 0, which the insert SQL turns into a freshly assigned id.
     */
    public DownloadAudioBookInfo() {
        this.audioBookId = -1;
        this.title = null;
        this.episodeId = -1;
        this.downloadStatus = 4;
        this.episodeIndex = -1;
        this.downloadSize = 0;
        this.fileStatus = -1;
        this.filePath = null;
        this.url = null;
        this.downloadPercent = 0.0f;
        this.size = 0;
    }

    /**
     * A null source is ignored. rowId is not copied, so the target keeps its own row identity:
     * inserting it afterwards replaces the target's row, or adds a new row if the target's rowId
     * is 0.
     */
    public void copyFrom(DownloadAudioBookInfo from) {
        if (from == null) {
            return;
        }
        this.audioBookId = from.audioBookId;
        this.title = from.title;
        this.episodeId = from.episodeId;
        this.downloadStatus = from.downloadStatus;
        this.episodeIndex = from.episodeIndex;
        this.downloadSize = from.downloadSize;
        this.fileStatus = from.fileStatus;
        this.filePath = from.filePath;
        this.url = from.url;
        this.downloadPercent = from.downloadPercent;
        this.size = from.size;
    }

    @Ignore
    private DownloadAudioBookInfo(Parcel source) {
        // The read order must match writeToParcel exactly; fileStatus sits between downloadSize
        // and filePath here, which differs from the table's column order.
        rowId = source.readInt();
        audioBookId = source.readInt();
        title = source.readString();
        episodeId = source.readInt();
        downloadStatus = source.readInt();
        episodeIndex = source.readInt();
        downloadSize = source.readLong();
        fileStatus = source.readInt();
        filePath = source.readString();
        url = source.readString();
        downloadPercent = source.readFloat();
        size = source.readLong();
    }

    @Ignore
    @Override
    public int describeContents() {
        return 0;
    }

    @Ignore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowId);
        dest.writeInt(audioBookId);
        dest.writeString(title);
        dest.writeInt(episodeId);
        dest.writeInt(downloadStatus);
        dest.writeInt(episodeIndex);
        dest.writeLong(downloadSize);
        dest.writeInt(fileStatus);
        dest.writeString(filePath);
        dest.writeString(url);
        dest.writeFloat(downloadPercent);
        dest.writeLong(size);
    }

    @Ignore
    public static final Creator<DownloadAudioBookInfo> CREATOR = new Creator<DownloadAudioBookInfo>() {
        @Override
        public DownloadAudioBookInfo createFromParcel(Parcel source) {
            return new DownloadAudioBookInfo(source);
        }

        @Override
        public DownloadAudioBookInfo[] newArray(int size) {
            return new DownloadAudioBookInfo[size];
        }
    };

    @Ignore
    @Override
    public int compare(Object o1, Object o2) {
        DownloadAudioBookInfo info1 = (DownloadAudioBookInfo) o1;
        DownloadAudioBookInfo info2 = (DownloadAudioBookInfo) o2;
        if (info1 == null || info2 == null) {
            return 0;
        }
        int index1 = info1.episodeIndex;
        int index2 = info2.episodeIndex;
        if (index1 > index2) {
            return 1;
        } else if (index1 < index2) {
            return -1;
        } else {
            return 0;
        }
    }
}
