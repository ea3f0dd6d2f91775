/*
 * Room database implementation for the two history tables. createOpenHelper wraps a delegate in a
 * RoomOpenHelper; the delegate creates, drops and validates both tables and forwards events to the
 * registered callbacks. The SQLite helper is then built from the supplied configuration. The
 * invalidation tracker watches both tables. Each DAO getter creates its implementation once and
 * caches it, and clearAllTables empties both tables in one transaction.
 */
package com.sysato.comic.db.audio.history;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class AudioBookHistoryDataBase_Impl extends AudioBookHistoryDataBase {
    /**
     * volatile lets the unlocked first read in historyDao() see an instance that another thread
     * published inside the synchronized block.
     */
    private volatile AudioBookHistoryDao historyDao;

    private volatile AudioBookEpisodeHistoryDao episodeHistoryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 passed here, the hash written by createAllTables() and the first hash string passed after the
        // delegate must all agree. validateMigration() throws for any table whose on-disk layout differs from the
        // entities.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // createAllTables() creates both tables and then writes the identity hash into
                // room_master_table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_book_history` (`id` INTEGER NOT NULL, `cover` TEXT, `name` TEXT, `author` TEXT, `status` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `episode_index` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `position` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, `history_status` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // episode_id alone is the primary key, so an episode can be tied to only one
                // cartoon_id at a time.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_book_episode_history` (`episode_id` INTEGER NOT NULL, `cartoon_id` INTEGER NOT NULL, PRIMARY KEY(`episode_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE keeps a single row under this id in room_master_table, however many
                // times table creation runs.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"abd7021474bb1356a4bb9154211c306d\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // dropAllTables() drops only the two entity tables. room_master_table stays in place.
                _db.execSQL("DROP TABLE IF EXISTS `audio_book_history`");
                _db.execSQL("DROP TABLE IF EXISTS `audio_book_episode_history`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks may be null. Otherwise each entry gets onCreate(_db), in list order.
                if (AudioBookHistoryDataBase_Impl.this.mCallbacks != null) {
                    // The size is read once when the loop starts, so callbacks added while the
                    // loop runs are not visited.
                    for (int _i = 0, _size = AudioBookHistoryDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AudioBookHistoryDataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference is stored before the invalidation tracker is set up and
                // before the entries of mCallbacks receive onOpen(_db). Entries may therefore rely on both being
                // in place.
                AudioBookHistoryDataBase_Impl.this.mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (AudioBookHistoryDataBase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AudioBookHistoryDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AudioBookHistoryDataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // validateMigration() builds the expected layout for each table and compares it with what is read
                // from disk. Any difference in columns, foreign keys or indices throws
                // IllegalStateException and names both layouts.
                final HashMap<String, TableInfo.Column> _columnsAudioBookHistory = new HashMap<String, TableInfo.Column>(11);
                // Each Column takes a name, a type, a NOT NULL flag and a primary-key position. id
                // is primary-key column 1 and all other columns are 0, matching PRIMARY KEY(`id`)
                // in createAllTables().
                _columnsAudioBookHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                // cover, name and author are the only columns with notNull set to false, which
                // matches their missing NOT NULL in the CREATE TABLE statement.
                _columnsAudioBookHistory.put("cover", new TableInfo.Column("cover", "TEXT", false, 0));
                _columnsAudioBookHistory.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsAudioBookHistory.put("author", new TableInfo.Column("author", "TEXT", false, 0));
                _columnsAudioBookHistory.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                _columnsAudioBookHistory.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0));
                _columnsAudioBookHistory.put("episode_index", new TableInfo.Column("episode_index", "INTEGER", true, 0));
                _columnsAudioBookHistory.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0));
                _columnsAudioBookHistory.put("position", new TableInfo.Column("position", "INTEGER", true, 0));
                _columnsAudioBookHistory.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0));
                _columnsAudioBookHistory.put("history_status", new TableInfo.Column("history_status", "INTEGER", true, 0));
                // The entity declares no foreign keys and no indices, so an on-disk table that has
                // any of them fails the comparison.
                final HashSet<TableInfo.ForeignKey> _foreignKeysAudioBookHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAudioBookHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAudioBookHistory = new TableInfo("audio_book_history", _columnsAudioBookHistory, _foreignKeysAudioBookHistory, _indicesAudioBookHistory);
                // TableInfo.read inspects the table as it exists in the database file. A missing
                // table reads back without the expected columns, so the check throws.
                final TableInfo _existingAudioBookHistory = TableInfo.read(_db, "audio_book_history");
                if (!_infoAudioBookHistory.equals(_existingAudioBookHistory)) {
                    throw new IllegalStateException("Migration didn't properly handle audio_book_history(com.sysato.comic.db.audio.history.AudioBookHistory).\n"
                            + " Expected:\n" + _infoAudioBookHistory + "\n"
                            + " Found:\n" + _existingAudioBookHistory);
                }
                final HashMap<String, TableInfo.Column> _columnsAudioBookEpisodeHistory = new HashMap<String, TableInfo.Column>(2);
                // Mirrors the second CREATE TABLE: episode_id is the primary key and both columns
                // are NOT NULL.
                _columnsAudioBookEpisodeHistory.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 1));
                _columnsAudioBookEpisodeHistory.put("cartoon_id", new TableInfo.Column("cartoon_id", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAudioBookEpisodeHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAudioBookEpisodeHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAudioBookEpisodeHistory = new TableInfo("audio_book_episode_history", _columnsAudioBookEpisodeHistory, _foreignKeysAudioBookEpisodeHistory, _indicesAudioBookEpisodeHistory);
                final TableInfo _existingAudioBookEpisodeHistory = TableInfo.read(_db, "audio_book_episode_history");
                if (!_infoAudioBookEpisodeHistory.equals(_existingAudioBookEpisodeHistory)) {
                    throw new IllegalStateException("Migration didn't properly handle audio_book_episode_history(com.sysato.comic.db.audio.history.AudioBookEpisodeHistory).\n"
                            + " Expected:\n" + _infoAudioBookEpisodeHistory + "\n"
                            + " Found:\n" + _existingAudioBookEpisodeHistory);
                }
            }
        }, "abd7021474bb1356a4bb9154211c306d", "cb7c1c7df1c5ad4ae99896e135b366ee");
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The helper factory comes from the configuration, so the caller that built the database
        // chooses the SQLite implementation. The open callback runs when the database is first
        // opened through this helper.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only changes to these two tables are reported to observers of this tracker.
        return new InvalidationTracker(this, "audio_book_history","audio_book_episode_history");
    }

    @Override
    public AudioBookHistoryDao historyDao() {
        // Double-checked creation: the fast path returns the cached instance without locking. The
        // synchronized block checks again, so threads racing on first use still share one
        // AudioBookHistoryDaoImpl.
        if (historyDao != null) {
            return historyDao;
        } else {
            synchronized(this) {
                if(historyDao == null) {
                    historyDao = new AudioBookHistoryDaoImpl(this);
                }
                return historyDao;
            }
        }
    }

    @Override
    public AudioBookEpisodeHistoryDao episodeHistoryDao() {
        // Uses the same pattern as historyDao(). Both getters lock on this database object, so
        // their first creations run one after the other.
        if (episodeHistoryDao != null) {
            return episodeHistoryDao;
        } else {
            synchronized(this) {
                if(episodeHistoryDao == null) {
                    episodeHistoryDao = new AudioBookEpisodeHistoryDaoImpl(this);
                }
                return episodeHistoryDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // assertNotMainThread() rejects calls made from the main thread, so this method has to run
        // on a background thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Both DELETEs share one transaction, so a failure on the second rolls back the first.
            // Table structure and room_master_table are left untouched.
            _db.execSQL("DELETE FROM `audio_book_history`");
            _db.execSQL("DELETE FROM `audio_book_episode_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }
}
