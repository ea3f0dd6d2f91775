/*
 * Room database for search history at schema version 1, holding one table, search_table, keyed by
 * word. createOpenHelper builds a RoomOpenHelper delegate that creates, drops and validates the
 * schema and forwards create and open callbacks, then obtains the platform open helper from the
 * configured factory. The invalidation tracker watches search_table, which lets the DAO's LiveData
 * refresh after writes, and the DAO is created lazily once per database instance.
 */
package com.sysato.comic.search.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class SearchHistoryDatabase_Impl extends SearchHistoryDatabase {
  private volatile SearchHistoryDao searchDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version, and the two hash strings let RoomOpenHelper compare the
    // identity hash stored in the file with the expected one when it opens the database.
    final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // word is NOT NULL and the primary key, which makes the DAO's INSERT OR REPLACE behave as
        // an upsert per word.
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_table` (`word` TEXT NOT NULL, `timeStamps` INTEGER NOT NULL, PRIMARY KEY(`word`))");
        // room_master_table keeps the identity hash in a single fixed-id row that Room reads back
        // on later opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e2c717977f0d0b7dca8955993937f155\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `search_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker initialised before user callbacks run, so
        // those callbacks already see a working database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        // Expected columns are word TEXT, not null, primary-key position 1, and timeStamps
        // INTEGER, not null, outside the key (0), with no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsSearchTable = new HashMap<String, TableInfo.Column>(2);
        _columnsSearchTable.put("word", new TableInfo.Column("word", "TEXT", true, 1));
        _columnsSearchTable.put("timeStamps", new TableInfo.Column("timeStamps", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchTable = new TableInfo("search_table", _columnsSearchTable, _foreignKeysSearchTable, _indicesSearchTable);
        final TableInfo _existingSearchTable = TableInfo.read(db, "search_table");
        // Any difference between the expected and actual table after a migration throws with both
        // descriptions, so the database never runs on a mismatched schema.
        if (!_infoSearchTable.equals(_existingSearchTable)) {
          throw new IllegalStateException("Migration didn't properly handle search_table(com.sysato.comic.search.db.SearchHistoryItem).\n"
                  + " Expected:\n" + _infoSearchTable + "\n"
                  + " Found:\n" + _existingSearchTable);
        }
      }
    }, "e2c717977f0d0b7dca8955993937f155", "f92f639647cdbc44a6d7e82c5906bbf3");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(openHelper);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The real SQLite helper comes from the configured factory with RoomOpenHelper as its
    // callback, so creation, validation and the open hooks above run when the file is opened.
    final SupportSQLiteOpenHelper _db = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _db;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "search_table");
  }

  @Override
  public void clearAllTables() {
    // Clearing throws on the main thread, and the delete runs in a transaction so it applies
    // entirely or not at all.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `search_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public SearchHistoryDao getSearchHistoryDao() {
    // Double-checked locking on the volatile field: the fast path skips the lock once the DAO
    // exists, and the second check inside synchronized stops two threads from each building a DAO.
    if (searchDao != null) {
      return searchDao;
    } else {
      synchronized(this) {
        if(searchDao == null) {
          searchDao = new SearchDaoImpl(this);
        }
        return searchDao;
      }
    }
  }
}
