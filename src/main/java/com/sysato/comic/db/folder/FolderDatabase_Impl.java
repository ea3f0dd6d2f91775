/*
 * Sets up the folder store as two tables: folder_table, keyed by a text key, and
 * folder_content_table, keyed by an integer id. Each of the two DAO accessors builds its DAO once
 * under the instance lock and then returns that same object. e() registers both table names with
 * the InvalidationTracker. f() wraps a schema delegate in a RoomOpenHelper and builds the open
 * helper from the given configuration. The CREATE statements, the expected columns in g() and the
 * identity string must stay in step, because g() returns a failed result as soon as a table on
 * disk differs from what it expects.
 */
package com.sysato.comic.db.folder;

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
 * Keeps each DAO in a volatile field, so a DAO built under the lock by one thread is seen complete
 * by threads that read the field without the lock.
 */
public final class FolderDatabase_Impl extends FolderDatabase {
    private volatile FolderDao folderDao;
    private volatile FolderContentDao folderContentDao;

    @Override
    public FolderDao folderDao() {
        // This unlocked read is the fast path once the DAO exists. The second null check inside
        // the lock stops two threads that both saw null from each building a FolderDaoImpl.
        if (folderDao != null) {
            return folderDao;
        } else {
            synchronized(this) {
                if (folderDao == null) {
                    folderDao = new FolderDaoImpl(this);
                }
                return folderDao;
            }
        }
    }

    @Override
    public com.sysato.comic.db.folder.FolderContentDao folderItemDao() {
        // Uses the same pattern and the same lock (this) as folderDao(), so the two accessors can
        // block each other only while a DAO is first being built. The method name differs from the
        // type it returns, FolderContentDao.
        if (folderContentDao != null) {
            return folderContentDao;
        } else {
            synchronized(this) {
                if (folderContentDao == null) {
                    folderContentDao = new com.sysato.comic.db.folder.FolderContentDaoImpl(this);
                }
                return folderContentDao;
            }
        }
    }

    @Override
    protected InvalidationTracker e() {
        // Both maps are empty because no shadow table or view is declared, so only the two plain
        // tables named below are tracked.
        HashMap<String,String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These names must match the CREATE TABLE names in the delegate, or changes to a table
        // left off this list are not tracked.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "folder_table","folder_content_table");
    }

    @Override
    protected SupportSQLiteOpenHelper f(DatabaseConfiguration configuration) {
        final RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void a(SupportSQLiteDatabase _db) {
                // The key column is the primary key, so two folders with the same key cannot both
                // be stored. Every column is declared NOT NULL.
                _db.i("CREATE TABLE IF NOT EXISTS `folder_table` (`key` TEXT NOT NULL, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `is_show_new` INTEGER NOT NULL, `operate_time` INTEGER NOT NULL, PRIMARY KEY(`key`))");
                // folder_key is a plain TEXT column with no foreign key to folder_table, so the
                // schema itself never removes content rows when their folder row goes.
                _db.i("CREATE TABLE IF NOT EXISTS `folder_content_table` (`id` INTEGER NOT NULL, `folder_key` TEXT NOT NULL, `operate_time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.i("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps a single row. The string written here is
                // the same as the first string passed to RoomOpenHelper below, and the two must be
                // changed together.
                _db.i("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dc3f4a85f71cdac80bbd3e4d76c6eb20')");
            }

            @Override
            public void b(SupportSQLiteDatabase _db) {
                // Drops both tables before calling b on each element of h, in index order. The
                // null check skips the loop when h is unset.
                _db.i("DROP TABLE IF EXISTS `folder_table`");
                _db.i("DROP TABLE IF EXISTS `folder_content_table`");
                if (FolderDatabase_Impl.this.h != null) {
                    int _size = FolderDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        FolderDatabase_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            protected void c(SupportSQLiteDatabase _db) {
                // Calls a on each element of h, in index order, and does nothing when h is null.
                if (FolderDatabase_Impl.this.h != null) {
                    int _size = FolderDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        FolderDatabase_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(SupportSQLiteDatabase _db) {
                // a_4 is assigned first, then q runs, and only then is c called on each element of
                // h, so all of them run after a_4 holds this database.
                FolderDatabase_Impl.this.a_4 = _db;
                FolderDatabase_Impl.this.q(_db);
                if (FolderDatabase_Impl.this.h != null) {
                    int _size = FolderDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        FolderDatabase_Impl.this.h.get(_i).c(_db);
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
                // Lists the expected columns for folder_table. The fourth argument is the column's
                // position in the primary key: 1 for key and 0 for the other seven columns.
                final HashMap<String, TableInfo.Column> _columnsFolder = new HashMap<String, TableInfo.Column>(8);
                _columnsFolder.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                _columnsFolder.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsFolder.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsFolder.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                _columnsFolder.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0, null, 1));
                _columnsFolder.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, 1));
                _columnsFolder.put("is_show_new", new TableInfo.Column("is_show_new", "INTEGER", true, 0, null, 1));
                _columnsFolder.put("operate_time", new TableInfo.Column("operate_time", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFolder = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFolder = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFolder = new TableInfo("folder_table", _columnsFolder, _foreignKeysFolder, _indicesFolder);
                final TableInfo _existingFolder = TableInfo.a(_db, "folder_table");
                // The comparison uses TableInfo.equals, so any difference in columns, foreign keys
                // or indices between the expected and found table fails the check.
                if (!_infoFolder.equals(_existingFolder)) {
                    // Returns at the first mismatch, so folder_content_table is not checked when
                    // folder_table already differs. The message carries both the expected and the
                    // found table.
                    return new RoomOpenHelper.ValidationResult(false, "folder_table(com.sysato.comic.db.folder.Folder).\n"
                            + " Expected:\n" + _infoFolder + "\n"
                            + " Found:\n" + _existingFolder);
                }
                final HashMap<String, TableInfo.Column> _columnsFolderContent = new HashMap<String, TableInfo.Column>(3);
                // id is the only primary-key column in this table, at position 1.
                _columnsFolderContent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsFolderContent.put("folder_key", new TableInfo.Column("folder_key", "TEXT", true, 0, null, 1));
                _columnsFolderContent.put("operate_time", new TableInfo.Column("operate_time", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFolderContent = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFolderContent = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFolderContent = new TableInfo("folder_content_table", _columnsFolderContent, _foreignKeysFolderContent, _indicesFolderContent);
                final TableInfo _existingFolderContent = TableInfo.a(_db, "folder_content_table");
                if (!_infoFolderContent.equals(_existingFolderContent)) {
                    return new RoomOpenHelper.ValidationResult(false, "folder_content_table(com.sysato.comic.db.folder.FolderContent).\n"
                            + " Expected:\n" + _infoFolderContent + "\n"
                            + " Found:\n" + _existingFolderContent);
                }
                // Reached only when both tables matched, so the result carries no message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "dc3f4a85f71cdac80bbd3e4d76c6eb20", "8facbf3ae43dbf5dc30accd2cb5296f6");
        final SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.a(configuration.b);
        builder.c(configuration.c);
        builder.b(callback);
        return configuration.a.a(builder.a());
    }
}
