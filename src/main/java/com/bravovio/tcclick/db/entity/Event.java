package com.bravovio.tcclick.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the events table; id 0 means SQLite assigns the key on insert.
 */
@Entity(tableName = "events")
public class Event {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "param")
    public String param;

    @ColumnInfo(name = "value")
    public String value;

    @ColumnInfo(name = "version")
    public String version;

    /**
     * Stored as an int, so the same value is read back by getInt.
     */
    @ColumnInfo(name = "created_at")
    public int createdAt;
}
