/*
 * Room entity whose table holds only a generated session id, with a readable text form for
 * logging.
 */
package com.sysato.comic.page.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class PageSession {

    /**
     * Room treats a zero id as unset and assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "session_id")
    public int sessionId;

    @Override
    public String toString() {
        return "PageSession{" +
                "mSessionId=" + sessionId +
                '}';
    }
}
