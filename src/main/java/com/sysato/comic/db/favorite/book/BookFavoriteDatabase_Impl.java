/*
 * Room database for book favorites, stored in the single table book_favorite, whose integer id is
 * the primary key. createOpenHelper supplies a schema-version-5 delegate that builds or drops the
 * table and checks on each open that the stored columns match the expected ten. On open, it hands
 * the database to the base class and its invalidation tracker, which createInvalidationTracker
 * points at book_favorite. bookFavoriteDao returns one shared DAO built on first call, and
 * clearAllTables deletes all rows, then compacts the file.
 */
package com.sysato.comic.db.favorite.book;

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

public final class BookFavoriteDatabase_Impl extends BookFavoriteDatabase {
    private volatile BookFavoriteDao bookFavoriteDao;

    // Lazily creates the DAO with double-checked locking.
    @Override
    public BookFavoriteDao bookFavoriteDao() {
        // A local copy is taken under the lock so the value returned is the one seen there,
        // without re-reading the volatile field after release.
        BookFavoriteDao bookFavoriteDao;
        if (this.bookFavoriteDao != null) {
            return this.bookFavoriteDao;
        }
        // Locking on this instance serialises first-time construction, so concurrent first callers
        // all get the same DAO.
        synchronized (this) {
            if (this.bookFavoriteDao == null) {
                this.bookFavoriteDao = new BookFavoriteDaoImpl(this);
            }
            bookFavoriteDao = this.bookFavoriteDao;
        }
        return bookFavoriteDao;
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 5 is the schema version Room compares with the file's stored version to decide
        // on migration. The two hashes after the delegate identify this schema, and the first one
        // matches the row written in createAllTables.
        RoomOpenHelper db = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `book_favorite` (`id` INTEGER NOT NULL, `cover` TEXT NOT NULL, `name` TEXT NOT NULL, `actor` TEXT NOT NULL, `episode_status` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `operate` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '739600cbf727adc67615be75f79cf556')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Part of destructive migration: after the drop, every registered callback
                // receives onDestructiveMigration with the same handle.
                _db.execSQL("DROP TABLE IF EXISTS `book_favorite`");
                if (BookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = BookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        BookFavoriteDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (BookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = BookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        BookFavoriteDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                BookFavoriteDatabase_Impl.this.mDatabase = _db;
                BookFavoriteDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (BookFavoriteDatabase_Impl.this.mCallbacks != null) {
                    int _size = BookFavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        BookFavoriteDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Clears any full-text-search sync triggers before migrations run; no FTS table is
                // declared in this schema.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Compares the expected table schema with the one found in the database.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each entry gives the declared type, NOT NULL (true) and the primary-key
                // position, which is 1 only for id. The map capacity of 10 equals the column
                // count.
                HashMap<String, TableInfo.Column> _columnsbook_favorite = new HashMap<>(10);
                _columnsbook_favorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsbook_favorite.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
                _columnsbook_favorite.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsbook_favorite.put("actor", new TableInfo.Column("actor", "TEXT", true, 0, null, 1));
                _columnsbook_favorite.put("episode_status", new TableInfo.Column("episode_status", "INTEGER", true, 0, null, 1));
                _columnsbook_favorite.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
                _columnsbook_favorite.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0, null, 1));
                _columnsbook_favorite.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0, null, 1));
                _columnsbook_favorite.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                _columnsbook_favorite.put("operate", new TableInfo.Column("operate", "INTEGER", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysbook_favorite = new HashSet<>(0);
                Set<TableInfo.Index> _indicesbook_favorite = new HashSet<>(0);
                TableInfo _infobook_favorite = new TableInfo("book_favorite", _columnsbook_favorite, _foreignKeysbook_favorite, _indicesbook_favorite);

                // Reads the table as it actually exists in the opened file, so a missing or
                // altered table yields info unequal to the expected one.
                TableInfo _existingbook_favorite = TableInfo.read(_db, "book_favorite");
                if (_infobook_favorite.equals(_existingbook_favorite)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The failure result names the table with its entity class and prints both
                // schemas, which is how a missing or retyped column shows up.
                return new RoomOpenHelper.ValidationResult(false, "book_favorite(com.sysato.comic.db.favorite.book.BookFavoriteEntity).\n Expected:\n" + _infobook_favorite + "\n" + " Found:\n" + _existingbook_favorite);
            }
        }, "739600cbf727adc67615be75f79cf556", "5053e9d020189afe524f0fa2a647186b");
        // Wraps the RoomOpenHelper as the SQLite callback, so create, upgrade and open events from
        // the helper that the factory builds all pass through the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder br = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        br.name(configuration.name);
        br.callback(db);
        return configuration.sqliteOpenHelperFactory.create(br.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views, so book_favorite is the only table
        // whose writes notify observers.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "book_favorite");
    }

    @Override
    public void clearAllTables() {
        // assertNotMainThread guards against main-thread calls before the writable database is
        // opened for the delete and cleanup.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `book_favorite`");
            super.setTransactionSuccessful();
        } finally {
            // Ends the transaction, which commits the delete only if setTransactionSuccessful was
            // reached; otherwise the rows stay.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
