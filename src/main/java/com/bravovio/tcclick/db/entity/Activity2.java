package com.bravovio.tcclick.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the activities table; id 0 means not yet inserted, and SQLite then assigns one.
 */
@Entity(tableName = "activities")
public class Activity2 {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "activity")
    public String activity;

    @ColumnInfo(name = "start_at")
    public int startAt;

    @ColumnInfo(name = "end_at")
    public int endAt;
}
