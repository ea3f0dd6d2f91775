/*
 * Supplies the concrete database behind PageTackDatabase. It builds the SQLite open helper whose
 * callback creates, drops and validates the PageRecord and PageSession tables, registers both
 * tables with the invalidation tracker, and lazily creates one DAO of each kind bound to this
 * database. When the file opens, onOpen stores the connection and starts invalidation tracking
 * before any user callbacks run. clearAllTables empties both tables inside one transaction.
 */
package com.sysato.comic.page.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sysato.comic.page.data.dao.PageRecordDao;
import com.sysato.comic.page.data.dao.PageRecordDaoImpl;
import com.sysato.comic.page.data.dao.PageSessionDao;
import com.sysato.comic.page.data.dao.PageSessionDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PageTackDatabase_Impl extends PageTackDatabase {
  // Volatile so the unlocked read in recordDao sees an instance that another thread has fully
  // published.
  private volatile PageRecordDao _pageRecordDao;

  private volatile PageSessionDao _pageSessionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 must match the version in the @Database annotation; the two strings passed after
    // the delegate are the identity hashes Room checks against room_master_table when the file
    // opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // page_key is the only nullable column; id is assigned by AUTOINCREMENT when the insert
        // supplies NULL, and session_id is a plain integer with no foreign key to PageSession.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PageRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `page_key` TEXT, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `session_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PageSession` (`session_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6ae9f461a86cc8f17f208cabc24b7970\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `PageRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `PageSession`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the invalidation tracker is set up and before the user
        // callbacks run, so both see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table (column name, type, NOT NULL flag and
        // primary-key position) and compares it with what TableInfo.read finds on disk. Any
        // difference, for example a missing end_time column, throws IllegalStateException and
        // aborts the open.
        final HashMap<String, TableInfo.Column> _columnsPageRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsPageRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPageRecord.put("page_key", new TableInfo.Column("page_key", "TEXT", false, 0));
        _columnsPageRecord.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0));
        _columnsPageRecord.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0));
        _columnsPageRecord.put("session_id", new TableInfo.Column("session_id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPageRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPageRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPageRecord = new TableInfo("PageRecord", _columnsPageRecord, _foreignKeysPageRecord, _indicesPageRecord);
        final TableInfo _existingPageRecord = TableInfo.read(_db, "PageRecord");
        if (! _infoPageRecord.equals(_existingPageRecord)) {
          throw new IllegalStateException("Migration didn't properly handle PageRecord(com.sysato.comic.page.data.entities.PageRecord).\n"
                  + " Expected:\n" + _infoPageRecord + "\n"
                  + " Found:\n" + _existingPageRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsPageSession = new HashMap<String, TableInfo.Column>(1);
        _columnsPageSession.put("session_id", new TableInfo.Column("session_id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPageSession = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPageSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPageSession = new TableInfo("PageSession", _columnsPageSession, _foreignKeysPageSession, _indicesPageSession);
        final TableInfo _existingPageSession = TableInfo.read(_db, "PageSession");
        if (! _infoPageSession.equals(_existingPageSession)) {
          throw new IllegalStateException("Migration didn't properly handle PageSession(com.sysato.comic.page.data.entities.PageSession).\n"
                  + " Expected:\n" + _infoPageSession + "\n"
                  + " Found:\n" + _existingPageSession);
        }
      }
    }, "6ae9f461a86cc8f17f208cabc24b7970", "780e0aafcdec86b1e3a2731962c4c623");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both table names are watched, so writes to either table notify observers registered with the
    // tracker.
    return new InvalidationTracker(this, "PageRecord","PageSession");
  }

  @Override
  public PageRecordDao recordDao() {
    // Double-checked locking: the first check skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each creating one.
    if (_pageRecordDao != null) {
      return _pageRecordDao;
    } else {
      synchronized(this) {
        if(_pageRecordDao == null) {
          _pageRecordDao = new PageRecordDaoImpl(this);
        }
        return _pageRecordDao;
      }
    }
  }

  @Override
  public PageSessionDao sessionDao() {
    if (_pageSessionDao != null) {
      return _pageSessionDao;
    } else {
      synchronized(this) {
        if(_pageSessionDao == null) {
          _pageSessionDao = new PageSessionDaoImpl(this);
        }
        return _pageSessionDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the database was built to allow main-thread queries,
    // as getInstance does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so a failure in either leaves both tables unchanged;
      // endTransaction in finally rolls back unless setTransactionSuccessful was reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PageRecord`");
      _db.execSQL("DELETE FROM `PageSession`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }
}
