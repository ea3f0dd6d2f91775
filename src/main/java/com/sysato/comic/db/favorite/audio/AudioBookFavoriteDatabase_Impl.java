/*
 * Room database for audio-book favorites, stored in one table, audio_book_favorite, keyed by
 * integer id. createOpenHelper gives a RoomOpenHelper a delegate for schema version 2 that
 * creates, drops, migrates and validates that table. On open, the delegate stores the database
 * handle and starts the invalidation tracker, which createInvalidationTracker builds to watch the
 * same table. audioBookFavoriteDao hands out one lazily built DAO bound to this instance, and
 * clearAllTables empties the table off the main thread and then compacts the file.
 */
package com.sysato.comic.db.favorite.audio;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AudioBookFavoriteDatabase_Impl extends AudioBookFavoriteDatabase {
    /**
     * Volatile so that a DAO assigned inside the synchronized block is seen fully built by threads
     * that read it on the unlocked fast path.
     */
    private volatile AudioBookFavoriteDao audioBookFavoriteDao;

    // Lazily creates the DAO with double-checked locking.
    @Override
    public AudioBookFavoriteDao audioBookFavoriteDao() {
        AudioBookFavoriteDao audioBookFavoriteDao;
        if (this.audioBookFavoriteDao != null) {
            return this.audioBookFavoriteDao;
        }
        synchronized (this) {
            // Checked again under the lock because another thread may have built the DAO between
            // the first null test and entering the block, so at most one instance is created per
            // database.
            if (this.audioBookFavoriteDao == null) {
                this.audioBookFavoriteDao = new AudioBookFavoriteDaoImpl(this);
            }
            audioBookFavoriteDao = this.audioBookFavoriteDao;
        }
        return audioBookFavoriteDao;
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `audio_book_favorite`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint first copies logged pages into the main file, so the VACUUM
            // that follows can shrink it. The returned cursor is closed at once because only the
            // side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside an open transaction, so it is skipped when an outer
            // transaction still encloses this call.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(2) sets schema version 2. The first hash passed after the delegate must equal
        // the one createAllTables writes into room_master_table, or Room refuses to open an
        // existing file with a different identity.
        RoomOpenHelper db = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Creates the table only if it is absent. Every column is NOT NULL and id alone is
                // the primary key, matching what onValidateSchema expects.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_book_favorite` (`id` INTEGER NOT NULL, `cover` TEXT NOT NULL, `name` TEXT NOT NULL, `actor` TEXT NOT NULL, `episode_status` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `operate` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'db6c5c72ede52a48cdb9514bcd9f4892')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used for destructive migration: the table is dropped, then each registered
                // callback gets onDestructiveMigration with the same handle. mCallbacks is null
                // when none were registered.
                _db.execSQL("DROP TABLE IF EXISTS `audio_book_favorite`");
                if (AudioBookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = AudioBookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AudioBookFavoriteDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AudioBookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = AudioBookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AudioBookFavoriteDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Order matters here: the handle is stored and the invalidation tracker is set up
                // before user onOpen callbacks run, so those callbacks find the database ready.
                AudioBookFavoriteDatabase_Impl.this.mDatabase = _db;
                AudioBookFavoriteDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AudioBookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = AudioBookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AudioBookFavoriteDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Compares the expected table schema with the one found in the database.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsaudio_book_favorite = new HashMap<>(10);
                _columnsaudio_book_favorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsaudio_book_favorite.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
                _columnsaudio_book_favorite.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsaudio_book_favorite.put("actor", new TableInfo.Column("actor", "TEXT", true, 0, null, 1));
                _columnsaudio_book_favorite.put("episode_status", new TableInfo.Column("episode_status", "INTEGER", true, 0, null, 1));
                _columnsaudio_book_favorite.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0, null, 1));
                _columnsaudio_book_favorite.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
                _columnsaudio_book_favorite.put("operate", new TableInfo.Column("operate", "INTEGER", true, 0, null, 1));
                _columnsaudio_book_favorite.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0, null, 1));
                _columnsaudio_book_favorite.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysaudio_book_favorite = new HashSet<>(0);
                Set<TableInfo.Index> _indicesaudio_book_favorite = new HashSet<>(0);
                TableInfo _infoaudio_book_favorite = new TableInfo("audio_book_favorite", _columnsaudio_book_favorite, _foreignKeysaudio_book_favorite, _indicesaudio_book_favorite);

                TableInfo _existingaudio_book_favorite = TableInfo.read(_db, "audio_book_favorite");
                // The column maps are compared by name, so neither the order of the put calls nor
                // the column order in CREATE TABLE matters. For example, a file missing `operate`
                // fails here.
                if (_infoaudio_book_favorite.equals(_existingaudio_book_favorite)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "audio_book_favorite(com.sysato.comic.db.favorite.audio.AudioBookFavoriteEntity).\n Expected:\n" + _infoaudio_book_favorite + "\n" + " Found:\n" + _existingaudio_book_favorite);
            }
        }, "db6c5c72ede52a48cdb9514bcd9f4892", "5c450746148df5e41745e6862288f6aa");
        SupportSQLiteOpenHelper.Configuration.Builder br = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        br.name(configuration.name);
        br.callback(db);
        return configuration.sqliteOpenHelperFactory.create(br.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views are mapped, so observers are keyed directly on
        // audio_book_favorite and are notified after writes to it.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "audio_book_favorite");
    }
}
