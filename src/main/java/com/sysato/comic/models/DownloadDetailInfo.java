package com.sysato.comic.models;

import java.io.Serializable;

/**
 * One downloaded title, a row of download_detail.db (DownloadDetailProvider): the comic, book or
 * audio book id and what the download screens show of it. timestamp is in milliseconds.
 */
public class DownloadDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int comicId;
    public String title;
    public String author;
    public String imageUrl;
    public int status;
    public int episodeCount;
    public String episodePath;
    public long timestamp;
    public int type;
}
