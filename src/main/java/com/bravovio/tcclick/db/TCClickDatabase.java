/*
 * Defines the Room database file tcclick.db with the activities and events tables at schema
 * version 3, and hands out one shared instance. getInstance builds it lazily under the class lock
 * from the application context, registers the two migrations and allows queries on the main
 * thread. Both migrations rebuild each table the same way: copy its rows into a _tmp table with
 * the version 3 schema, drop the old table and rename the copy. Because they copy named columns,
 * an older table must already have every column listed in the SELECT.
 */
package com.bravovio.tcclick.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.bravovio.tcclick.db.dao.ActivityDao;
import com.bravovio.tcclick.db.dao.EventDao;
import com.bravovio.tcclick.db.entity.Activity2;
import com.bravovio.tcclick.db.entity.Event;

@Database(entities = {Activity2.class, Event.class}, version = 3, exportSchema = false)
public abstract class TCClickDatabase extends RoomDatabase {
    private static TCClickDatabase instance;

    // Moves a version 1 database straight to 3; the new tables make id AUTOINCREMENT and start_at,
    // end_at and created_at NOT NULL.
    private static final Migration migration1To3 = new Migration(1, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `activities_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activity` TEXT, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL)");
            // INSERT OR ABORT stops the migration on a conflicting row, such as a null start_at,
            // instead of skipping that row.
            database.execSQL("INSERT OR ABORT INTO activities_tmp (id,activity,start_at,end_at) SELECT id,activity,start_at,end_at FROM activities");
            // Dropping first frees the name activities so the copy can take its place through the
            // rename.
            database.execSQL("DROP TABLE activities");
            database.execSQL("ALTER TABLE activities_tmp RENAME TO activities");

            database.execSQL("CREATE TABLE IF NOT EXISTS `events_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `param` TEXT, " +
                    "`value` TEXT, `version` TEXT, `created_at` INTEGER NOT NULL)");
            database.execSQL("INSERT OR ABORT INTO events_tmp (id,name,param,value,version,created_at) SELECT id,name,param,value,version,created_at FROM events");
            database.execSQL("DROP TABLE events");
            database.execSQL("ALTER TABLE events_tmp RENAME TO events");
        }
    };
    // Runs the same statements as migration1To3, for databases already at version 2.
    private static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `activities_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activity` TEXT, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL)");
            database.execSQL("INSERT OR ABORT INTO activities_tmp (id,activity,start_at,end_at) SELECT id,activity,start_at,end_at FROM activities");
            database.execSQL("DROP TABLE activities");
            database.execSQL("ALTER TABLE activities_tmp RENAME TO activities");

            database.execSQL("CREATE TABLE IF NOT EXISTS `events_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `param` TEXT, " +
                    "`value` TEXT, `version` TEXT, `created_at` INTEGER NOT NULL)");
            database.execSQL("INSERT OR ABORT INTO events_tmp (id,name,param,value,version,created_at) SELECT id,name,param,value,version,created_at FROM events");
            database.execSQL("DROP TABLE events");
            database.execSQL("ALTER TABLE events_tmp RENAME TO events");
        }
    };

    public abstract ActivityDao activityDao();

    public abstract EventDao eventDao();

    // Synchronized so that concurrent first calls build only one database; later calls ignore
    // their context argument.
    public static synchronized TCClickDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to a shorter-lived
            // context.
            RoomDatabase.Builder<TCClickDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), TCClickDatabase.class, "tcclick.db");
            // Lets DAO calls run on the main thread without Room's thread check throwing.
            builder.allowMainThreadQueries();
            // Without these, Room would fail to open a version 1 or 2 file, since no destructive
            // fallback is set.
            builder.addMigrations(migration1To3, migration2To3);

            instance = builder.build();
        }

        return instance;
    }
}
