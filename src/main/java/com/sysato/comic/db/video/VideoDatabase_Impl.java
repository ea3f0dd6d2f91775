/*
 * Sets up the video store as four tables: video_favorite, video_history, every_play_record and
 * play_record. Each of the four DAO accessors creates its DAO lazily under the instance lock and
 * then returns that same object. e() registers the four table names with the InvalidationTracker.
 * f() builds a RoomOpenHelper around a delegate that holds the CREATE and DROP statements and a
 * validator. The validator checks the tables in a fixed order and stops at the first mismatch. The
 * schema in the CREATE statements, the column maps in g() and the identity string must all change
 * together.
 */
package com.sysato.comic.db.video;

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

/**
 * The four DAO fields are volatile, so the double-checked locking in the accessors publishes each
 * DAO complete to threads that read it without the lock.
 */
public final class VideoDatabase_Impl extends VideoDatabase {
    private volatile com.sysato.comic.db.video.favorite.FavoriteDao favoriteDao;
    private volatile com.sysato.comic.db.video.history.HistoryDao historyDao;
    private volatile com.sysato.comic.db.video.everyplayrecord.EveryPlayRecordDao everyPlayRecordDao;
    private volatile com.sysato.comic.db.video.playrecord.PlayRecordDao playRecordDao;

    @Override
    public com.sysato.comic.db.video.everyplayrecord.EveryPlayRecordDao getEveryPlayRecordDao() {
        // The unlocked read returns the DAO once it exists. The second check inside synchronized
        // keeps two racing callers from each building an EveryPlayRecordDaoImpl.
        if (everyPlayRecordDao != null) {
            return everyPlayRecordDao;
        } else {
            synchronized(this) {
                if (everyPlayRecordDao == null) {
                    everyPlayRecordDao = new com.sysato.comic.db.video.everyplayrecord.EveryPlayRecordDaoImpl(this);
                }
                return everyPlayRecordDao;
            }
        }
    }

    @Override
    public com.sysato.comic.db.video.favorite.FavoriteDao getFavoriteDao() {
        // Follows the same double-checked pattern as the other accessors. All four lock on this,
        // so building one DAO briefly blocks the first call to any other.
        if (favoriteDao != null) {
            return favoriteDao;
        } else {
            synchronized(this) {
                if (favoriteDao == null) {
                    favoriteDao = new com.sysato.comic.db.video.favorite.FavoriteDaoImpl(this);
                }
                return favoriteDao;
            }
        }
    }

    @Override
    public com.sysato.comic.db.video.history.HistoryDao getHistoryDao() {
        // The null check is repeated inside the lock, so only one HistoryDaoImpl is ever assigned.
        if (historyDao != null) {
            return historyDao;
        } else {
            synchronized(this) {
                if (historyDao == null) {
                    historyDao = new com.sysato.comic.db.video.history.HistoryDaoImpl(this);
                }
                return historyDao;
            }
        }
    }

    @Override
    public com.sysato.comic.db.video.playrecord.PlayRecordDao getPlayRecordDao() {
        // Follows the same lazy, single-instance pattern for PlayRecordDaoImpl.
        if (playRecordDao != null) {
            return playRecordDao;
        } else {
            synchronized(this) {
                if (playRecordDao == null) {
                    playRecordDao = new com.sysato.comic.db.video.playrecord.PlayRecordDaoImpl(this);
                }
                return playRecordDao;
            }
        }
    }

    @Override
    protected InvalidationTracker e() {
        // Both maps are empty because no shadow table or view is declared. Only the four tables
        // named below are tracked.
        HashMap<String,String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The names must match the CREATE TABLE names, or writes to a table left off this list go
        // unnoticed by the tracker.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_favorite","video_history","every_play_record","play_record");
    }

    @Override
    protected SupportSQLiteOpenHelper f(DatabaseConfiguration configuration) {
        final RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(19) {
            @Override
            public void a(SupportSQLiteDatabase _db) {
                // id is the primary key, so one favorite row is stored per id. Every column is NOT
                // NULL, so inserts must supply each one.
                _db.i("CREATE TABLE IF NOT EXISTS `video_favorite` (`id` INTEGER NOT NULL, `cover` TEXT NOT NULL, `name` TEXT NOT NULL, `actor` TEXT NOT NULL, `episode_status` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `operate` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // The primary key is comic_id alone, so each comic_id holds at most one history
                // row. Writing another row for the same comic_id conflicts with the first rather
                // than adding a second.
                _db.i("CREATE TABLE IF NOT EXISTS `video_history` (`comic_id` INTEGER NOT NULL, `video_episode_id` INTEGER NOT NULL, `video_episode_count` INTEGER NOT NULL, `image_url` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `episode_index` INTEGER NOT NULL, `episode_title` TEXT NOT NULL, `episode_status` INTEGER NOT NULL, `last_position` INTEGER NOT NULL, `last_path_index` INTEGER NOT NULL, `last_sub_position` INTEGER NOT NULL, `last_play_date` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `history_status` INTEGER NOT NULL, PRIMARY KEY(`comic_id`))");
                // Because _id is an AUTOINCREMENT primary key, SQLite assigns ever-increasing ids
                // and never reuses one after a delete. Any number of rows may share the same
                // video_id and episode_id pair.
                _db.i("CREATE TABLE IF NOT EXISTS `every_play_record` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `video_id` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL)");
                // Has the same layout as every_play_record except that its third column is named
                // episode, not episode_id, and g() checks for that name.
                _db.i("CREATE TABLE IF NOT EXISTS `play_record` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `video_id` INTEGER NOT NULL, `episode` INTEGER NOT NULL)");
                _db.i("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps one row. The string written here matches
                // the first string passed to RoomOpenHelper below, and the two must stay equal.
                _db.i("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '47602fb331c1428bdf6b585a8dac9f52')");
            }

            @Override
            public void b(SupportSQLiteDatabase _db) {
                // Drops all four tables, then calls b on each element of h, in index order. The
                // loop is skipped when h is null.
                _db.i("DROP TABLE IF EXISTS `video_favorite`");
                _db.i("DROP TABLE IF EXISTS `video_history`");
                _db.i("DROP TABLE IF EXISTS `every_play_record`");
                _db.i("DROP TABLE IF EXISTS `play_record`");
                if (VideoDatabase_Impl.this.h != null) {
                    int _size = VideoDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        VideoDatabase_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            protected void c(SupportSQLiteDatabase _db) {
                // Calls a on each element of h, in index order. Nothing happens when h is null.
                if (VideoDatabase_Impl.this.h != null) {
                    int _size = VideoDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        VideoDatabase_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(SupportSQLiteDatabase _db) {
                // a_4 is set before q is called and before c is called on each element of h, so
                // all of them run after a_4 holds this database.
                VideoDatabase_Impl.this.a_4 = _db;
                VideoDatabase_Impl.this.q(_db);
                if (VideoDatabase_Impl.this.h != null) {
                    int _size = VideoDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        VideoDatabase_Impl.this.h.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(SupportSQLiteDatabase _db) {
            }

            @Override
            public void f(SupportSQLiteDatabase _db) {
                DBUtil.a(_db);
            }

            // Compares each table on disk with the schema the entities expect.
            @Override
            protected RoomOpenHelper.ValidationResult g(SupportSQLiteDatabase _db) {
                // The map is sized for the ten columns of video_favorite. The fourth argument
                // gives each column's position in the primary key: 1 for id and 0 for the rest.
                final HashMap<String, TableInfo.Column> _columnsFavorite = new HashMap<String, TableInfo.Column>(10);
                _columnsFavorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFavorite.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
                _columnsFavorite.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsFavorite.put("actor", new TableInfo.Column("actor", "TEXT", true, 0, null, 1));
                _columnsFavorite.put("episode_status", new TableInfo.Column("episode_status", "INTEGER", true, 0, null, 1));
                _columnsFavorite.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
                _columnsFavorite.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0, null, 1));
                _columnsFavorite.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0, null, 1));
                _columnsFavorite.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                _columnsFavorite.put("operate", new TableInfo.Column("operate", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFavorite = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFavorite = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFavorite = new TableInfo("video_favorite", _columnsFavorite, _foreignKeysFavorite, _indicesFavorite);
                final TableInfo _existingFavorite = TableInfo.a(_db, "video_favorite");
                // TableInfo.equals compares columns, foreign keys and indices. Adding a column to
                // the CREATE statement without adding it here, or the other way round, makes this
                // check fail.
                if (!_infoFavorite.equals(_existingFavorite)) {
                    // Returning here skips the checks on the other three tables. The message names
                    // the table and its entity class, and shows both the expected and the found
                    // table.
                    return new RoomOpenHelper.ValidationResult(false, "video_favorite(com.sysato.comic.db.video.favorite.VideoFavoriteEntity).\n"
                            + " Expected:\n" + _infoFavorite + "\n"
                            + " Found:\n" + _existingFavorite);
                }
                // Fifteen columns are expected, and comic_id is the only one with primary-key
                // position 1.
                final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(15);
                _columnsHistory.put("comic_id", new TableInfo.Column("comic_id", "INTEGER", true, 1, null, 1));
                _columnsHistory.put("video_episode_id", new TableInfo.Column("video_episode_id", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("video_episode_count", new TableInfo.Column("video_episode_count", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, 1));
                _columnsHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                _columnsHistory.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, 1));
                _columnsHistory.put("episode_index", new TableInfo.Column("episode_index", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("episode_title", new TableInfo.Column("episode_title", "TEXT", true, 0, null, 1));
                _columnsHistory.put("episode_status", new TableInfo.Column("episode_status", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("last_position", new TableInfo.Column("last_position", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("last_path_index", new TableInfo.Column("last_path_index", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("last_sub_position", new TableInfo.Column("last_sub_position", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("last_play_date", new TableInfo.Column("last_play_date", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0, null, 1));
                _columnsHistory.put("history_status", new TableInfo.Column("history_status", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHistory = new TableInfo("video_history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
                final TableInfo _existingHistory = TableInfo.a(_db, "video_history");
                if (!_infoHistory.equals(_existingHistory)) {
                    // Only reached if video_favorite matched, because checks run in order and stop
                    // at the first difference.
                    return new RoomOpenHelper.ValidationResult(false, "video_history(com.sysato.comic.db.video.history.VideoHistoryEntity).\n"
                            + " Expected:\n" + _infoHistory + "\n"
                            + " Found:\n" + _existingHistory);
                }
                final HashMap<String, TableInfo.Column> _columnsEveryPlayRecord = new HashMap<String, TableInfo.Column>(3);
                // _id is at primary-key position 1. The AUTOINCREMENT in the CREATE statement is
                // not part of these column entries.
                _columnsEveryPlayRecord.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsEveryPlayRecord.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 0, null, 1));
                _columnsEveryPlayRecord.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEveryPlayRecord = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEveryPlayRecord = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEveryPlayRecord = new TableInfo("every_play_record", _columnsEveryPlayRecord, _foreignKeysEveryPlayRecord, _indicesEveryPlayRecord);
                final TableInfo _existingEveryPlayRecord = TableInfo.a(_db, "every_play_record");
                if (!_infoEveryPlayRecord.equals(_existingEveryPlayRecord)) {
                    // A mismatch here means the first two tables already passed. The message shows
                    // the expected and the found every_play_record.
                    return new RoomOpenHelper.ValidationResult(false, "every_play_record(com.sysato.comic.db.video.everyplayrecord.VideoEveryPlayRecordEntity).\n"
                            + " Expected:\n" + _infoEveryPlayRecord + "\n"
                            + " Found:\n" + _existingEveryPlayRecord);
                }
                final HashMap<String, TableInfo.Column> _columnsPlayRecord = new HashMap<String, TableInfo.Column>(3);
                // Checks the same columns as every_play_record except episode, which replaces
                // episode_id.
                _columnsPlayRecord.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsPlayRecord.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 0, null, 1));
                _columnsPlayRecord.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlayRecord = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlayRecord = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPlayRecord = new TableInfo("play_record", _columnsPlayRecord, _foreignKeysPlayRecord, _indicesPlayRecord);
                final TableInfo _existingPlayRecord = TableInfo.a(_db, "play_record");
                if (!_infoPlayRecord.equals(_existingPlayRecord)) {
                    return new RoomOpenHelper.ValidationResult(false, "play_record(com.sysato.comic.db.video.playrecord.VideoPlayRecordEntity).\n"
                            + " Expected:\n" + _infoPlayRecord + "\n"
                            + " Found:\n" + _existingPlayRecord);
                }
                // Reached only when all four tables matched, so the result carries no message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "47602fb331c1428bdf6b585a8dac9f52", "e208a381adc56aadae6f54b431e4e2a3");
        final SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.a(configuration.b);
        builder.c(configuration.c);
        builder.b(callback);
        return configuration.a.a(builder.a());
    }
}
