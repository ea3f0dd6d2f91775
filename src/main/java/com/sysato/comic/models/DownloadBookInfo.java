/*
 * Describes one downloaded book's record: id, title, source, status, byte count, paths, progress,
 * checksum and remark. It implements Parcelable so Android can pass it between components.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * and Android rebuilds instances through CREATOR. As a Comparator, it orders records by sortIndex.
 */
package com.sysato.comic.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class DownloadBookInfo implements Parcelable, Comparator {
    /**
     * Android finds this static CREATOR by name when unparcelling. newArray only allocates an
     * array of nulls.
     */
    public static final Creator<DownloadBookInfo> CREATOR = new Creator<DownloadBookInfo>() {

        @Override // android.os.Parcelable.Creator
        public DownloadBookInfo createFromParcel(Parcel parcel) {
            return new DownloadBookInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DownloadBookInfo[] newArray(int i) {
            return new DownloadBookInfo[i];
        }
    };
    /**
     * The -1 ids and indexes, status 4 and null strings remain on a record built with the no-arg
     * constructor and never filled.
     */
    public int bookId = -1;
    public long downloadedBytes = 0;
    public int downloadStatus = 4;
    public float progress = 0.0f;
    public String localPath = null;
    public long lastUpdated = 0;
    public String md5 = null;
    public String savePath = null;
    public int priority = -1;
    public String remark = null;
    public int sortIndex = -1;
    public int sourceId = -1;
    public String title = null;

    /**
     * Ascending by sortIndex, using explicit comparisons rather than subtraction, which overflows
     * for MIN_VALUE minus 1. Index 3 against 5 gives -1. A null on either side counts as equal,
     * and any other argument type throws ClassCastException.
     */
    @Override // java.util.Comparator
    public int compare(Object o1, Object o2) {
        DownloadBookInfo info1 = (DownloadBookInfo) o1;
        DownloadBookInfo info2 = (DownloadBookInfo) o2;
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
     * This order is the wire format: 13 values, starting with bookId, title and sourceId. Any
     * reorder, insertion or removal must be mirrored in the Parcel constructor, or every later
     * field reads a shifted value.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.bookId);
        parcel.writeString(this.title);
        parcel.writeInt(this.sourceId);
        parcel.writeInt(this.downloadStatus);
        parcel.writeInt(this.sortIndex);
        parcel.writeLong(this.downloadedBytes);
        parcel.writeInt(this.priority);
        parcel.writeString(this.savePath);
        parcel.writeString(this.localPath);
        parcel.writeFloat(this.progress);
        parcel.writeLong(this.lastUpdated);
        parcel.writeString(this.md5);
        parcel.writeString(this.remark);
    }

    public DownloadBookInfo() {
    }

    private DownloadBookInfo(Parcel parcel) {
        this.bookId = parcel.readInt();
        this.title = parcel.readString();
        this.sourceId = parcel.readInt();
        this.downloadStatus = parcel.readInt();
        this.sortIndex = parcel.readInt();
        this.downloadedBytes = parcel.readLong();
        this.priority = parcel.readInt();
        this.savePath = parcel.readString();
        this.localPath = parcel.readString();
        this.progress = parcel.readFloat();
        this.lastUpdated = parcel.readLong();
        this.md5 = parcel.readString();
        this.remark = parcel.readString();
    }
}
