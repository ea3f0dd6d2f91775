/*
 * Process-wide singleton that opens audio_book_favorite.db once and passes every call straight to
 * the DAO, which runs it synchronously on the calling thread.
 */
package com.sysato.comic.db.audio.favorite;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.context.SdkApplication;

import java.util.List;

public class AudioBookFavoriteManager {
    private static volatile AudioBookFavoriteManager instance;
    private AudioBookFavoriteDatabase database;

    /**
     * Double-checked locking on the volatile field builds exactly one manager, using the
     * application object from SdkApplication as its context.
     */
    public static AudioBookFavoriteManager getInstance() {
        if (instance == null) {
            synchronized (AudioBookFavoriteManager.class) {
                if (instance == null) {
                    instance = new AudioBookFavoriteManager(SdkApplication.getInstance());
                }
            }
        }
        return instance;
    }

    private AudioBookFavoriteManager(Context context) {
        RoomDatabase.Builder<AudioBookFavoriteDatabase> builder = Room.databaseBuilder(context, AudioBookFavoriteDatabase.class, "audio_book_favorite.db");
        // Lets DAO calls run on the main thread, where Room would otherwise throw. The caller
        // blocks for the whole length of each query.
        builder.allowMainThreadQueries();
        this.database = (AudioBookFavoriteDatabase) builder.build();
    }

    public void clearAll() {
        // Runs the DAO's DELETE rather than clearAllTables, so this path has no main-thread check.
        this.database.getFavoriteDao().clearAll();
    }

    public void deleteByOperate(int operate) {
        this.database.getFavoriteDao().deleteByOperate(operate);
    }

    /**
     * Only each element's id is used to pick the row to delete.
     */
    public void deleteAll(List<AudioBookFavorite> favorites) {
        this.database.getFavoriteDao().deleteAll(favorites);
    }

    public List<AudioBookFavorite> getByOperate(int operate) {
        return this.database.getFavoriteDao().getByOperate(operate);
    }

    public List<AudioBookFavorite> getRecentAfter(long timestamp) {
        return this.database.getFavoriteDao().getRecentAfter(timestamp);
    }

    public AudioBookFavorite getById(int id) {
        return this.database.getFavoriteDao().getById(id);
    }

    /**
     * A negative num returns every unnamed row.
     */
    public List<AudioBookFavorite> getUnnamedRecent(int num) {
        return this.database.getFavoriteDao().getUnnamedRecent(num);
    }

    public void insert(AudioBookFavorite favorite) {
        this.database.getFavoriteDao().insert(favorite);
    }

    public void insertAll(List<AudioBookFavorite> favorites) {
        this.database.getFavoriteDao().insertAll(favorites);
    }
}
