/*
 * Room entity for one row of audio_book_history, keyed by book id. Each row holds nullable cover,
 * name and author text, int status and episode fields, long position and recent_date values, and a
 * history_status flag. The DAO's active queries return only rows whose history_status is 0.
 */
package com.sysato.comic.db.audio.history;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "audio_book_history")
public class AudioBookHistory  {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public int bookId;

    @ColumnInfo(name = "cover")
    public String cover;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "author")
    public String author;

    @ColumnInfo(name = "status")
    public int status;

    @ColumnInfo(name = "episode_count")
    public int episodeCount;

    @ColumnInfo(name = "episode_index")
    public int episodeIndex;

    @ColumnInfo(name = "episode_id")
    public int episodeId;

    @ColumnInfo(name = "position")
    public long position;

    @ColumnInfo(name = "recent_date")
    public long recentDate;

    @ColumnInfo(name = "history_status")
    public int historyStatus;

    /**
     * history_status is the one column this string leaves out.
     */
    @Override
    public String toString() {
        return "AudioBookHistory{" +
                "id=" + bookId +
                ", cover='" + cover + '\'' +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", status=" + status +
                ", episode_count=" + episodeCount +
                ", episode_index=" + episodeIndex +
                ", episode_id=" + episodeId +
                ", position=" + position +
                ", recent_date=" + recentDate +
                '}';
    }

    @Ignore
    public AudioBookHistory(int bookId) {
        this.bookId = bookId;
    }

    /**
     * The DAO implementation builds every entity it reads through this no-arg constructor and then
     * assigns the fields directly.
     */
    public AudioBookHistory() {

    }
}
