/*
 * Implements the favorites DAO over a RoomDatabase with explicit SQL. Writes go through adapters
 * and shared statements created once in the constructor and then reused. Each write method begins
 * a transaction, runs its statement, marks success and ends the transaction in finally, so a
 * thrown error rolls the whole call back. Reads acquire a pooled query and bind its one argument.
 * They then copy each cursor row into a fresh AudioBookFavorite by column index, and close the
 * cursor and release the query in finally.
 */
package com.sysato.comic.db.audio.favorite;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AudioBookFavoriteDaoImpl implements AudioBookFavoriteDao {
    /**
     * Every statement and transaction below runs against this one database.
     */
    private final RoomDatabase __db;
    /**
     * Deletes one row per entity, matching on id only.
     */
    private final EntityDeletionOrUpdateAdapter<AudioBookFavorite> __deletionAdapterOfAudioBookFavorite;
    /**
     * Shared INSERT OR REPLACE statement whose ten placeholders are filled in the column order
     * listed in its SQL.
     */
    private final EntityInsertionAdapter<AudioBookFavorite> __insertionAdapterOfAudioBookFavorite;
    /**
     * acquire hands out the cached compiled statement, or a new one if the cached one is in use,
     * and release gives it back.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByOperate;

    /**
     * Creates the four write helpers once, so every later call reuses them instead of preparing
     * its SQL again.
     */
    public AudioBookFavoriteDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfAudioBookFavorite = new EntityInsertionAdapter<AudioBookFavorite>(db) {

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, AudioBookFavorite value) {
                stmt.bindLong(1, value.id);
                // cover, name and author may be null and are bound as SQL NULL. That is how a null
                // name ends up matching getUnnamedRecent's IS NULL filter. The int and long fields
                // are primitives and are always bound as numbers.
                if (value.cover == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.cover);
                }
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.author == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.author);
                }
                stmt.bindLong(5, value.status);
                stmt.bindLong(6, value.episodeCount);
                stmt.bindLong(7, value.isNew);
                stmt.bindLong(8, value.operate);
                // recent_data and update_time are bound as full longs, and the reads use getLong
                // for them, so the values round-trip unchanged.
                stmt.bindLong(9, value.recentData);
                stmt.bindLong(10, value.updateTime);
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // OR REPLACE removes any row with the same id before inserting, so insert doubles
                // as update. For example, inserting id 7 twice leaves one row holding the second
                // object's values.
                return "INSERT OR REPLACE INTO `audio_book_favorite`(`id`,`cover`,`name`,`author`,`status`,`episode_count`,`is_new`,`operate`,`recent_data`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__deletionAdapterOfAudioBookFavorite = new EntityDeletionOrUpdateAdapter<AudioBookFavorite>(db) {

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement stmt, AudioBookFavorite value) {
                // Only id is bound, so every other field of the passed object is ignored. An id
                // that is not in the table deletes nothing.
                stmt.bindLong(1, value.id);
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM `audio_book_favorite` WHERE `id` = ?";
            }
        };
        // Reused by deleteByOperate, which binds the single placeholder on each call.
        this.__preparedStmtOfDeleteByOperate = new SharedSQLiteStatement(db) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM audio_book_favorite WHERE operate = ?";
            }
        };
        // Has no placeholders, so the statement is reused as it is.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(db) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM audio_book_favorite";
            }
        };
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public void insertAll(List<AudioBookFavorite> favorites) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfAudioBookFavorite.insert(favorites);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public void deleteAll(List<AudioBookFavorite> favorites) {
        this.__db.beginTransaction();
        try {
            // handleMultiple runs the id-only DELETE once per element inside this transaction.
            // Deleting a list of three where one id is unknown removes the other two.
            this.__deletionAdapterOfAudioBookFavorite.handleMultiple(favorites);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public void clearAll() {
        // The statement is acquired before the transaction and released only after endTransaction
        // in finally, so it goes back to the shared slot even when execution throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(_stmt);
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public void deleteByOperate(int operate) {
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByOperate.acquire();
        this.__db.beginTransaction();
        try {
            // Binding happens inside try, so a failure still reaches endTransaction and release.
            // The next call overwrites the bound value.
            _stmt.bindLong(1, operate);
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteByOperate.release(_stmt);
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public List<AudioBookFavorite> getByOperate(int operate) {
        // acquire takes the SQL and its argument count, 1 here, and may return a pooled query
        // object, which release in finally hands back.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM audio_book_favorite WHERE operate = ? ORDER BY recent_data DESC,update_time DESC", 1);
        _statement.bindLong(1, operate);
        // Runs outside any explicit transaction, and the cursor holds the result rows until it is
        // closed.
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up by name once, before iterating. getColumnIndexOrThrow
            // throws IllegalArgumentException if the result lacks a column.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
            int _cursorIndexOfOperate = _cursor.getColumnIndexOrThrow("operate");
            int _cursorIndexOfRecentData = _cursor.getColumnIndexOrThrow("recent_data");
            int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            // Sized to the row count, so adding rows never grows the backing array. Zero matches
            // yield an empty list, never null.
            List<AudioBookFavorite> _result = new ArrayList<>(_cursor.getCount());
            // Each row becomes a new object. With rows A (recent 5, update 1), B (recent 5, update
            // 9) and C (recent 7, update 0), the ORDER BY yields C, B, A.
            while (_cursor.moveToNext()) {
                AudioBookFavorite _item = new AudioBookFavorite();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.cover = _cursor.getString(_cursorIndexOfCover);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.author = _cursor.getString(_cursorIndexOfAuthor);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
                _item.operate = _cursor.getInt(_cursorIndexOfOperate);
                _item.recentData = _cursor.getLong(_cursorIndexOfRecentData);
                _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Both calls run even when mapping throws, so neither the cursor nor the pooled query
            // is left open.
            _cursor.close();
            _statement.release();
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public AudioBookFavorite getById(int id) {
        AudioBookFavorite _result;
        // id is the primary key, so this matches at most one row.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM audio_book_favorite WHERE id = ?", 1);
        _statement.bindLong(1, id);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
            int _cursorIndexOfOperate = _cursor.getColumnIndexOrThrow("operate");
            int _cursorIndexOfRecentData = _cursor.getColumnIndexOrThrow("recent_data");
            int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            // moveToFirst is false on an empty result, so the method returns null instead of
            // throwing, and callers have to check for null.
            if (_cursor.moveToFirst()) {
                _result = new AudioBookFavorite();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.cover = _cursor.getString(_cursorIndexOfCover);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.author = _cursor.getString(_cursorIndexOfAuthor);
                _result.status = _cursor.getInt(_cursorIndexOfStatus);
                _result.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _result.isNew = _cursor.getInt(_cursorIndexOfIsNew);
                _result.operate = _cursor.getInt(_cursorIndexOfOperate);
                _result.recentData = _cursor.getLong(_cursorIndexOfRecentData);
                _result.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public List<AudioBookFavorite> getUnnamedRecent(int num) {
        // SQLite treats a negative LIMIT as no limit and LIMIT 0 as zero rows. So num -1 returns
        // every unnamed row, and num 0 returns an empty list.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM audio_book_favorite WHERE name is NULL ORDER BY recent_data DESC LIMIT ?", 1);
        _statement.bindLong(1, num);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
            int _cursorIndexOfOperate = _cursor.getColumnIndexOrThrow("operate");
            int _cursorIndexOfRecentData = _cursor.getColumnIndexOrThrow("recent_data");
            int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            List<AudioBookFavorite> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                AudioBookFavorite _item = new AudioBookFavorite();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.cover = _cursor.getString(_cursorIndexOfCover);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.author = _cursor.getString(_cursorIndexOfAuthor);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
                _item.operate = _cursor.getInt(_cursorIndexOfOperate);
                _item.recentData = _cursor.getLong(_cursorIndexOfRecentData);
                _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public List<AudioBookFavorite> getRecentAfter(long recentData) {
        // The comparison is strictly greater. With timeStamp 100, a row whose recent_data is
        // exactly 100 is left out.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM audio_book_favorite WHERE recent_data > ? ORDER BY recent_data DESC", 1);
        _statement.bindLong(1, recentData);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
            int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
            int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
            int _cursorIndexOfOperate = _cursor.getColumnIndexOrThrow("operate");
            int _cursorIndexOfRecentData = _cursor.getColumnIndexOrThrow("recent_data");
            int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
            List<AudioBookFavorite> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                AudioBookFavorite _item = new AudioBookFavorite();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.cover = _cursor.getString(_cursorIndexOfCover);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.author = _cursor.getString(_cursorIndexOfAuthor);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
                _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
                _item.operate = _cursor.getInt(_cursorIndexOfOperate);
                _item.recentData = _cursor.getLong(_cursorIndexOfRecentData);
                _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDao
    public void insert(AudioBookFavorite favorite) {
        // A single insert still gets its own transaction, with the same replace-on-id behaviour as
        // insertAll, so a failure leaves the table unchanged.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfAudioBookFavorite.insert(favorite);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
