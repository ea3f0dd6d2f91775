/*
 * Room entity for one page-tracking row: a page key, its start and end times, and the id of the
 * session it belongs to.
 */
package com.sysato.comic.page.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class PageRecord {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int recordId;

    @ColumnInfo(name = "page_key")
    public String pageKey;

    @ColumnInfo(name = "start_time")
    public long startTime;

    @ColumnInfo(name = "end_time")
    public long endTime;

    @ColumnInfo(name = "session_id")
    public int sessionId;

}
