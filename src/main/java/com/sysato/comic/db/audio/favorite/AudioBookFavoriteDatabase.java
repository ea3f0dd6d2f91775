/*
 * Version-1 Room database holding only the audio_book_favorite table, which it exposes through the
 * single DAO that getFavoriteDao returns.
 */
package com.sysato.comic.db.audio.favorite;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {AudioBookFavorite.class}, version = 1, exportSchema = false)
public abstract class AudioBookFavoriteDatabase extends RoomDatabase {
    public abstract AudioBookFavoriteDao getFavoriteDao();
}
