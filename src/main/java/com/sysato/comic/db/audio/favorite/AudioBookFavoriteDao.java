/*
 * Query contract for audio_book_favorite: a single-row lookup by id, filtered and ordered lists,
 * inserts that replace on an id conflict, and deletes by row, by operate value or of the whole
 * table.
 */
package com.sysato.comic.db.audio.favorite;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AudioBookFavoriteDao {
    @Query("DELETE FROM audio_book_favorite")
    void clearAll();

    @Delete
    void deleteAll(List<AudioBookFavorite> list);

    @Query("DELETE FROM audio_book_favorite WHERE operate = :operation")
    void deleteByOperate(int operation);

    @Query("SELECT * FROM audio_book_favorite WHERE operate = :operation ORDER BY recent_data DESC,update_time DESC")
    List<AudioBookFavorite> getByOperate(int operation);

    @Query("SELECT * FROM audio_book_favorite WHERE id = :id")
    AudioBookFavorite getById(int id);

    /**
     * Only rows whose name is SQL NULL qualify, newest recent_data first, and at most num of them
     * come back.
     */
    @Query("SELECT * FROM audio_book_favorite WHERE name is NULL ORDER BY recent_data DESC LIMIT :num")
    List<AudioBookFavorite> getUnnamedRecent(int num);

    @Query("SELECT * FROM audio_book_favorite WHERE recent_data > :timeStamp ORDER BY recent_data DESC")
    List<AudioBookFavorite> getRecentAfter(long timeStamp);

    /**
     * Conflict strategy 1 is REPLACE, which matches the INSERT OR REPLACE statement the
     * implementation prepares.
     */
    @Insert(onConflict = 1)
    void insert(AudioBookFavorite audioBookFavorite);

    @Insert(onConflict = 1)
    void insertAll(List<AudioBookFavorite> list);
}
