/*
 * Implements the database declared in TCClickDatabase: it names the two tables watched for
 * changes, creates or drops them, checks after a migration that each table has exactly the
 * expected columns, and creates the DAO objects on first use. createOpenHelper wraps these steps
 * in a RoomOpenHelper, which uses the identity hash kept in room_master_table to decide between
 * create, migrate-and-validate, or plain open. onOpen records the open database and starts the
 * invalidation tracker before any user callbacks run. clearAllTables empties both tables in one
 * transaction.
 */
package com.bravovio.tcclick.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.bravovio.tcclick.db.dao.ActivityDao;
import com.bravovio.tcclick.db.dao.ActivityDaoImpl;
import com.bravovio.tcclick.db.dao.EventDao;
import com.bravovio.tcclick.db.dao.EventDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class TCClickDatabase_Impl extends TCClickDatabase {
    /**
     * volatile so that the unlocked first check in each DAO getter sees a fully published
     * reference.
     */
    private volatile ActivityDao activityDaoInstance;
    private volatile EventDao eventDaoInstance;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Writes to these two tables notify observers registered through Room.
        return new InvalidationTracker(this, "activities", "events");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 3 becomes the SQLite schema version the helper checks, so it must match the
        // @Database version and the target of both migrations.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(3) {

            @Override
            public void createAllTables(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `activities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activity` TEXT, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `param` TEXT, `value` TEXT, `version` TEXT, `created_at` INTEGER NOT NULL)");
                // room_master_table keeps the identity hash, which must equal the one passed to
                // RoomOpenHelper below.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9b4e36549d6185098788341edc72408e\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Drops only the two entity tables; room_master_table is left in place.
                database.execSQL("DROP TABLE IF EXISTS `activities`");
                database.execSQL("DROP TABLE IF EXISTS `events`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase database) {
                // The callback list may be null, so the loop is guarded.
                if (TCClickDatabase_Impl.this.mCallbacks != null) {
                    int _size = TCClickDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < _size; i++) {
                        (TCClickDatabase_Impl.this.mCallbacks.get(i)).onCreate(database);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                // Order matters: database reference first, then the tracker, then user callbacks,
                // so callbacks see a database Room can already track.
                TCClickDatabase_Impl.this.mDatabase = database;
                TCClickDatabase_Impl.this.internalInitInvalidationTracker(database);

                if (TCClickDatabase_Impl.this.mCallbacks != null) {
                    int _size = TCClickDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < _size; i++) {
                        (TCClickDatabase_Impl.this.mCallbacks.get(i)).onOpen(database);
                    }
                }
            }

            // Runs after migrations: builds the expected shape of each table and compares it with
            // what TableInfo.read finds; any mismatch throws, so a migration that gets a type,
            // nullability or key wrong stops the database from opening.
            @Override
            protected void validateMigration(SupportSQLiteDatabase database) {
                final HashMap<String, TableInfo.Column> _columnsActivities = new HashMap<>(4);
                // Column arguments are name, type, notNull and primary key position; id is the
                // only key column (1), start_at and end_at are notNull, and activity may be null,
                // as in createAllTables.
                _columnsActivities.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsActivities.put("activity", new TableInfo.Column("activity", "TEXT", false, 0));
                _columnsActivities.put("start_at", new TableInfo.Column("start_at", "INTEGER", true, 0));
                _columnsActivities.put("end_at", new TableInfo.Column("end_at", "INTEGER", true, 0));

                // No foreign keys or indices are expected, so a table that gained one would also
                // fail the check.
                final HashSet<TableInfo.ForeignKey> _foreignKeysActivities = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesActivities = new HashSet<>(0);

                final TableInfo _infoActivities = new TableInfo("activities", _columnsActivities, _foreignKeysActivities, _indicesActivities);
                final TableInfo _existingActivities = TableInfo.read(database, "activities");

                if (!_infoActivities.equals(_existingActivities)) {
                    throw new IllegalStateException("Migration didn't properly handle activities(com.bravovio.tcclick.db.entity.ActivityRecord).\n Expected:\n" + _infoActivities + "\n Found:\n" + _existingActivities);
                }

                // Same check for events: id as the key, created_at notNull, and four nullable TEXT
                // columns.
                final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<>(6);
                _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsEvents.put("param", new TableInfo.Column("param", "TEXT", false, 0));
                _columnsEvents.put("value", new TableInfo.Column("value", "TEXT", false, 0));
                _columnsEvents.put("version", new TableInfo.Column("version", "TEXT", false, 0));
                _columnsEvents.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));

                final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesEvents = new HashSet<>(0);
                final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
                final TableInfo _existingEvents = TableInfo.read(database, "events");

                if (!_infoEvents.equals(_existingEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle events(com.bravovio.tcclick.db.entity.EventRecord).\n Expected:\n" + _infoEvents + "\n Found:\n" + _existingEvents);
                }
            }
        };
        // The first hash must match the one written in createAllTables; RoomOpenHelper also
        // accepts the second as an older form.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, delegate, "9b4e36549d6185098788341edc72408e", "f66aeab46019c19ddd84bae87713ed0c");

        // The platform helper gets the configured file name and the RoomOpenHelper as its
        // callback, so create, upgrade and open events reach the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);

        SupportSQLiteOpenHelper.Configuration config = builder.build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    public ActivityDao activityDao() {
        // Double-checked creation: once set, the lock is skipped, and the second check inside the
        // lock keeps two threads from each building a DAO.
        if (activityDaoInstance != null) {
            return activityDaoInstance;
        }

        synchronized (this) {
            if (activityDaoInstance == null) {
                activityDaoInstance = new ActivityDaoImpl(this);
            }

            return activityDaoInstance;
        }
    }

    @Override
    public EventDao eventDao() {
        // Same double-checked creation for the events DAO.
        if (eventDaoInstance != null) {
            return eventDaoInstance;
        }

        synchronized (this) {
            if (eventDaoInstance == null) {
                eventDaoInstance = new EventDaoImpl(this);
            }

            return eventDaoInstance;
        }
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // Both deletes commit together; endTransaction in finally rolls back if either throws
        // before setTransactionSuccessful.
        try {
            super.beginTransaction();
            // DELETE removes rows only, so the tables stay and AUTOINCREMENT keeps counting from
            // earlier ids.
            _db.execSQL("DELETE FROM `activities`");
            _db.execSQL("DELETE FROM `events`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }
}
