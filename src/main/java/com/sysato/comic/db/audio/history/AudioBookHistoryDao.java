/*
 * Room DAO for audio_book_history. The time-filtered queries return rows whose recent_date is
 * strictly greater than the given value, newest first. The active queries keep only rows with
 * history_status 0. Writes are upserts by id, deletes by id, or clearing the whole table.
 */
package com.sysato.comic.db.audio.history;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AudioBookHistoryDao {

    /**
     * The comparison is strict, so a row whose recent_date equals time is not counted.
     */
    @Query("SELECT count(*) FROM audio_book_history WHERE recent_date > :time")
    int countRecentAfter(long time);

    @Query("SELECT * FROM audio_book_history WHERE recent_date > :time ORDER BY recent_date DESC LIMIT :limit")
    List<AudioBookHistory> findRecentAfterWithLimit(long time, int limit);

    @Query("SELECT * FROM audio_book_history WHERE recent_date > :time ORDER BY recent_date DESC")
    List<AudioBookHistory> findRecentAfter(long time);

    @Query("SELECT * FROM audio_book_history WHERE history_status = 0 ORDER BY recent_date DESC")
    List<AudioBookHistory> findAllActive();

    /**
     * Returns null when the id is absent and also when its row has a history_status other than 0.
     */
    @Query("SELECT * FROM audio_book_history WHERE id = (:id) AND history_status = 0")
    AudioBookHistory findActiveById(int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AudioBookHistory audioBookHistory);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AudioBookHistory> list);

    @Delete
    void delete(List<AudioBookHistory> entities);

    @Query("DELETE FROM audio_book_history")
    void deleteAll();
}
