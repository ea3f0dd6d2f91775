/*
 * Room DAO that upserts episode-history rows and looks up every row that shares one cartoon id.
 */
package com.sysato.comic.db.audio.history;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AudioBookEpisodeHistoryDao {

    /**
     * With REPLACE, inserting an episode id that already exists overwrites that row, so the
     * episode can move to a different cartoon id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AudioBookEpisodeHistory bookHistory);

    @Query("SELECT * FROM audio_book_episode_history where cartoon_id = :cartoonId")
    List<AudioBookEpisodeHistory> findByCartoonId(int cartoonId);
}
