/*
 * Room entity for audio_book_episode_history, with one row per episode id, each tagged with the
 * cartoon id it belongs to.
 */
package com.sysato.comic.db.audio.history;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "audio_book_episode_history")
public class AudioBookEpisodeHistory {
    @PrimaryKey
    @ColumnInfo(name = "episode_id")
    public int episodeId;

    @ColumnInfo(name = "cartoon_id")
    public int cartoonId;
}
