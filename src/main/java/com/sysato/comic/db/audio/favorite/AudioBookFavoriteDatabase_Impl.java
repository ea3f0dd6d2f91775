/*
 * Concrete database that opens, creates and checks the audio_book_favorite schema and hands out
 * one shared DAO. createOpenHelper wires up a RoomOpenHelper delegate. On a fresh file,
 * createAllTables builds the table and records the identity hash. onCreate and onOpen run any
 * registered callbacks, and validateMigration compares the live table with the expected layout.
 * getFavoriteDao builds a single AudioBookFavoriteDaoImpl bound to this database on first use, and
 * clearAllTables empties the table inside a transaction.
 */
package com.sysato.comic.db.audio.favorite;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AudioBookFavoriteDatabase_Impl extends AudioBookFavoriteDatabase {
    /**
     * volatile, so a DAO published by one thread is seen fully built by other threads that read
     * the field without taking the lock.
     */
    private volatile AudioBookFavoriteDao _favoriteDao;

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Only audio_book_favorite is tracked, so invalidation observers hear about changes to
        // that table alone.
        return new InvalidationTracker(this, "audio_book_favorite");
    }

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate version 1 must equal the @Database version. The two hash strings after the
        // delegate are what the stored identity_hash is checked against when an existing file is
        // opened.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column types and NOT NULL flags must stay in step with validateMigration and the
                // entity. cover, name and author are the only nullable columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `audio_book_favorite` (`id` INTEGER NOT NULL, `cover` TEXT, `name` TEXT, `author` TEXT, `status` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `operate` INTEGER NOT NULL, `recent_data` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the schema identity hash into fixed row 42. It must equal the first hash
                // passed to RoomOpenHelper, or the identity check fails the next time the file is
                // opened.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a0cbb59cfeff566a2bf952f94133f4e3\")");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the entity table and leaves room_master_table in place.
                db.execSQL("DROP TABLE IF EXISTS `audio_book_favorite`");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks may be null when no callback was registered, so it is checked before
                // iterating.
                if (AudioBookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int size = AudioBookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AudioBookFavoriteDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the invalidation tracker is initialised and before the
                // callbacks run, so both see the opened database.
                AudioBookFavoriteDatabase_Impl.this.mDatabase = db;
                AudioBookFavoriteDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AudioBookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int size = AudioBookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AudioBookFavoriteDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected layout of the table. The third Column argument is the NOT NULL flag,
                // and the fourth is the primary-key position: 1 for id and 0 for every other
                // column.
                HashMap<String, TableInfo.Column> _columnsAudioBookFavorite = new HashMap<>(10);
                _columnsAudioBookFavorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsAudioBookFavorite.put("cover", new TableInfo.Column("cover", "TEXT", false, 0));
                _columnsAudioBookFavorite.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsAudioBookFavorite.put("author", new TableInfo.Column("author", "TEXT", false, 0));
                _columnsAudioBookFavorite.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                _columnsAudioBookFavorite.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0));
                _columnsAudioBookFavorite.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0));
                _columnsAudioBookFavorite.put("operate", new TableInfo.Column("operate", "INTEGER", true, 0));
                _columnsAudioBookFavorite.put("recent_data", new TableInfo.Column("recent_data", "INTEGER", true, 0));
                _columnsAudioBookFavorite.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysAudioBookFavorite = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesAudioBookFavorite = new HashSet<>(0);
                TableInfo _infoAudioBookFavorite = new TableInfo("audio_book_favorite", _columnsAudioBookFavorite, _foreignKeysAudioBookFavorite, _indicesAudioBookFavorite);
                // Reads the actual table from the file. Any difference from the expected layout in
                // columns, types, nullability, keys or indices throws, and the message prints both
                // layouts.
                TableInfo _existingAudioBookFavorite = TableInfo.read(_db, "audio_book_favorite");
                if (!_infoAudioBookFavorite.equals(_existingAudioBookFavorite)) {
                    throw new IllegalStateException("Migration didn't properly handle audio_book_favorite(com.sysato.comic.db.audio.favorite.AudioBookFavorite).\n Expected:\n" + _infoAudioBookFavorite + "\n Found:\n" + _existingAudioBookFavorite);
                }
            }
        }, "a0cbb59cfeff566a2bf952f94133f4e3", "9444f3550551c3bd0e8a29ec46314ffb");
        // The platform helper is built from the configuration's context and file name, with the
        // RoomOpenHelper as its callback, so schema work happens when the file is first opened.
        SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
    }

    @Override // com.sysato.comic.db.audio.favorite.AudioBookFavoriteDatabase
    public AudioBookFavoriteDao getFavoriteDao() {
        AudioBookFavoriteDao audioBookFavoriteDao;
        // Fast path that skips locking once the DAO exists. The second check under the lock stops
        // two racing threads from each building a DAO.
        if (this._favoriteDao != null) {
            return this._favoriteDao;
        }
        synchronized (this) {
            if (this._favoriteDao == null) {
                this._favoriteDao = new AudioBookFavoriteDaoImpl(this);
            }
            audioBookFavoriteDao = this._favoriteDao;
        }
        return audioBookFavoriteDao;
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, even though the manager's builder allows
        // main-thread queries for DAO calls.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deletes the rows but keeps the table, so the schema and identity hash stay valid.
            // The delete is rolled back if it throws.
            _db.execSQL("DELETE FROM `audio_book_favorite`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }
}
