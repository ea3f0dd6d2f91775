/*
 * Room database for comic favorites over the single table comic_favorite, at schema version 7. On
 * first open the delegate's createAllTables builds the table and writes the schema identity, and
 * on later opens onValidateSchema compares the stored table with the expected columns. onOpen
 * stores the handle, starts invalidation tracking on comic_favorite and then runs registered
 * callbacks. comicFavoriteDao lazily builds one DAO for this instance, and clearAllTables wipes
 * the table.
 */
package com.sysato.comic.db.favorite.comic;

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

public final class ComicFavoriteDatabase_Impl extends ComicFavoriteDatabase {
    /**
     * Null until comicFavoriteDao first runs. Volatile makes the assignment made under the lock
     * visible to the unlocked read.
     */
    private volatile ComicFavoriteDao comicFavoriteDao;

    // Lazily creates the DAO with double-checked locking.
    @Override
    public ComicFavoriteDao comicFavoriteDao() {
        ComicFavoriteDao comicFavoriteDao;
        if (this.comicFavoriteDao != null) {
            return this.comicFavoriteDao;
        }
        synchronized (this) {
            // A second check inside the lock, because two threads can both pass the first null
            // test and only the first to lock should build the DAO.
            if (this.comicFavoriteDao == null) {
                this.comicFavoriteDao = new ComicFavoriteDaoImpl(this);
            }
            comicFavoriteDao = this.comicFavoriteDao;
        }
        return comicFavoriteDao;
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(7) sets schema version 7. If the identity hash stored in the file matches
        // neither hash given after the delegate, Room refuses to open it rather than use a
        // mismatched schema.
        RoomOpenHelper db = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `comic_favorite` (`id` INTEGER NOT NULL, `cover` TEXT NOT NULL, `name` TEXT NOT NULL, `actor` TEXT NOT NULL, `episode_status` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `operate` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This is the same hash as the first one passed to RoomOpenHelper, so the two must
                // change together when the schema changes.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a150b77e8ce6f9c56a00b72a970c17a2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // IF EXISTS keeps the drop from failing when the table was never created.
                _db.execSQL("DROP TABLE IF EXISTS `comic_favorite`");
                if (ComicFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = ComicFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ComicFavoriteDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Runs only for a newly created file. Each registered callback receives the
                // handle, and a null mCallbacks means none were added.
                if (ComicFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = ComicFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ComicFavoriteDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase must be set before internalInitInvalidationTracker, which receives the
                // same handle to prepare change tracking, and before user callbacks, so that they
                // see an open database.
                ComicFavoriteDatabase_Impl.this.mDatabase = _db;
                ComicFavoriteDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (ComicFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = ComicFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ComicFavoriteDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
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
                HashMap<String, TableInfo.Column> _columnscomic_favorite = new HashMap<>(10);
                // id is the only column with primary-key position 1 and the rest have 0, matching
                // PRIMARY KEY(`id`) in createAllTables.
                _columnscomic_favorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnscomic_favorite.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
                _columnscomic_favorite.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnscomic_favorite.put("actor", new TableInfo.Column("actor", "TEXT", true, 0, null, 1));
                _columnscomic_favorite.put("episode_status", new TableInfo.Column("episode_status", "INTEGER", true, 0, null, 1));
                _columnscomic_favorite.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
                _columnscomic_favorite.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0, null, 1));
                _columnscomic_favorite.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0, null, 1));
                _columnscomic_favorite.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                _columnscomic_favorite.put("operate", new TableInfo.Column("operate", "INTEGER", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeyscomic_favorite = new HashSet<>(0);
                Set<TableInfo.Index> _indicescomic_favorite = new HashSet<>(0);
                TableInfo _infocomic_favorite = new TableInfo("comic_favorite", _columnscomic_favorite, _foreignKeyscomic_favorite, _indicescomic_favorite);

                TableInfo _existingcomic_favorite = TableInfo.read(_db, "comic_favorite");
                // Equality is checked against these ten columns together with the empty
                // foreign-key and index sets built above.
                if (_infocomic_favorite.equals(_existingcomic_favorite)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "comic_favorite(com.sysato.comic.db.favorite.comic.ComicFavoriteEntity).\n Expected:\n" + _infocomic_favorite + "\n" + " Found:\n" + _existingcomic_favorite);
            }
        }, "a150b77e8ce6f9c56a00b72a970c17a2", "ebb3d0c6e470a3f8ac2b3167e12949b3");
        // Builds the helper configuration from the context and name in the Room configuration,
        // with the RoomOpenHelper as its callback, and lets the configured factory create the
        // helper.
        SupportSQLiteOpenHelper.Configuration.Builder br = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        br.name(configuration.name);
        br.callback(db);
        return configuration.sqliteOpenHelperFactory.create(br.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers registered for comic_favorite are notified when it changes; there are no views
        // or shadow tables to map.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "comic_favorite");
    }

    @Override
    public void clearAllTables() {
        // The main-thread check comes before the database is opened, so a rejected call touches
        // nothing.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `comic_favorite`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction has ended, whether or not the delete succeeded, and the
            // checkpoint's result cursor is closed unread.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
