/*
 * Room entity for one row of audio_book_favorite, with each public field mapped to the named
 * column. id is the primary key, so saving an object whose id already exists replaces that row.
 */
package com.sysato.comic.db.audio.favorite;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "audio_book_favorite")
public class AudioBookFavorite {
    @ColumnInfo(name = "author")
    public String author;
    @ColumnInfo(name = "cover")
    public String cover;
    @ColumnInfo(name = "episode_count")
    public int episodeCount;
    @PrimaryKey
    @ColumnInfo(name = "id")
    public int id;
    @ColumnInfo(name = "is_new")
    public int isNew;
    @ColumnInfo(name = "name")
    public String name;
    @ColumnInfo(name = "operate")
    public int operate;
    @ColumnInfo(name = "recent_data")
    public long recentData;
    @ColumnInfo(name = "status")
    public int status;
    @ColumnInfo(name = "update_time")
    public long updateTime;

    public AudioBookFavorite() {
    }

    /**
     * Room builds rows with the no-argument constructor. This one sets only id, which is the only
     * field deleteAll reads.
     */
    @Ignore
    public AudioBookFavorite(int id) {
        this.id = id;
    }
}
