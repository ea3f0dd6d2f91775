/*
 * Holds one downloaded episode's record: owning book id, status, file size, page count, retry
 * count, checksum, progress and save path. It implements Parcelable so it can travel between
 * Android components. The Parcel constructor must read the 12 values in exactly the order
 * writeToParcel writes them. As a Comparator, it sorts records by sortIndex.
 */
package com.sysato.comic.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class DownloadEpisodeInfo implements Parcelable, Comparator {
    public static final Creator<DownloadEpisodeInfo> CREATOR = new Creator<DownloadEpisodeInfo>() {

        @Override // android.os.Parcelable.Creator
        public DownloadEpisodeInfo createFromParcel(Parcel parcel) {
            return new DownloadEpisodeInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DownloadEpisodeInfo[] newArray(int i) {
            return new DownloadEpisodeInfo[i];
        }
    };
    /**
     * bookId, episodeId, pageCount and sortIndex start at -1 and downloadStatus at 4, and they
     * keep these values until something assigns them.
     */
    public int bookId = -1;
    public String checksum = null;
    public int downloadStatus = 4;
    public long fileSize = 0;
    public long lastUpdated = 0;
    public int episodeId = -1;
    public float progress = 0.0f;
    public int retryCount = 0;
    public int pageCount = -1;
    public String title = null;
    public String savePath = null;
    public int sortIndex = -1;

    /**
     * Ascending by sortIndex: index 7 against 2 gives 1, and equal indexes give 0. A null on
     * either side also gives 0, and a cast of any other type throws ClassCastException.
     */
    @Override // java.util.Comparator
    public int compare(Object o1, Object o2) {
        DownloadEpisodeInfo info1 = (DownloadEpisodeInfo) o1;
        DownloadEpisodeInfo info2 = (DownloadEpisodeInfo) o2;
        if (info1 == null || info2 == null) {
            return 0;
        }
        int index1 = info1.sortIndex;
        int index2 = info2.sortIndex;
        if (index1 > index2) {
            return 1;
        }
        return index1 < index2 ? -1 : 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Begins with episodeId, title, savePath and bookId, unlike DownloadBookInfo's order, so one
     * class's parcel cannot be read as the other.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.episodeId);
        parcel.writeString(this.title);
        parcel.writeString(this.savePath);
        parcel.writeInt(this.bookId);
        parcel.writeInt(this.downloadStatus);
        parcel.writeInt(this.sortIndex);
        parcel.writeLong(this.fileSize);
        parcel.writeInt(this.pageCount);
        parcel.writeInt(this.retryCount);
        parcel.writeString(this.checksum);
        parcel.writeFloat(this.progress);
        parcel.writeLong(this.lastUpdated);
    }

    public DownloadEpisodeInfo() {
    }

    /**
     * Reads back in writeToParcel's order. readString returns null where a null was written, so
     * null titles, paths and checksums survive the round trip.
     */
    private DownloadEpisodeInfo(Parcel parcel) {
        this.episodeId = parcel.readInt();
        this.title = parcel.readString();
        this.savePath = parcel.readString();
        this.bookId = parcel.readInt();
        this.downloadStatus = parcel.readInt();
        this.sortIndex = parcel.readInt();
        this.fileSize = parcel.readLong();
        this.pageCount = parcel.readInt();
        this.retryCount = parcel.readInt();
        this.checksum = parcel.readString();
        this.progress = parcel.readFloat();
        this.lastUpdated = parcel.readLong();
    }
}
