/*
 * Declares the Room database for both history tables at schema version 2, with one DAO accessor
 * for each table.
 */
package com.sysato.comic.db.audio.history;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(
        entities = {AudioBookHistory.class, AudioBookEpisodeHistory.class},
        version = 2, exportSchema = false
)
public abstract class AudioBookHistoryDataBase extends RoomDatabase {
    public abstract AudioBookHistoryDao historyDao();
    public abstract AudioBookEpisodeHistoryDao episodeHistoryDao();
}
