/*
 * Concrete Room database behind DownloadAudioBookDatabase. It supplies the open helper that
 * creates, drops and validates the download_audio_book_chapter table, an invalidation tracker for
 * that table, and the DAO. RoomOpenHelper calls the delegate's methods while the file is being
 * opened, and it uses the identity hash stored in room_master_table to check whether the file's
 * schema matches the one this class expects. The DAO is created once per database instance under a
 * lock and then shared.
 */
package com.sysato.comic.db.download;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class DownloadAudioBookDatabase_Impl extends DownloadAudioBookDatabase {
  /**
   * volatile so that a DAO published inside the synchronized block is fully visible to readers on
   * the unlocked fast path.
   */
  private volatile DownloadAudioBookDao downloadDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 must agree with the version in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column names, types and NOT NULL flags here must agree with the expected shape in
        // validateMigration and with the INSERT column list in DownloadAudioBookDaoImpl.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_audio_book_chapter` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audio_book_id` INTEGER NOT NULL, `title` TEXT, `episode_id` INTEGER NOT NULL, `download_status` INTEGER NOT NULL, `episode_index` INTEGER NOT NULL, `download_size` INTEGER NOT NULL, `file_path` TEXT, `url` TEXT, `download_percent` REAL NOT NULL, `size` INTEGER NOT NULL, `file_status` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity in room_master_table; on later opens RoomOpenHelper reads
        // this row back and compares it with the hash passed to its constructor below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4cc19646673c72766ea42003b0209c02\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `download_audio_book_chapter`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered on the builder, so the loop is
        // guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned and the invalidation tracker is started before any user callback
        // runs, so callbacks already see a usable database.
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
        // Expected shape of the table: for each column its name, SQL type, NOT NULL flag and
        // primary-key position, which is 1 for _id and 0 for every other column. The capacity of
        // 12 matches the column count.
        final HashMap<String, TableInfo.Column> _columnsDownloadAudioBookChapter = new HashMap<String, TableInfo.Column>(12);
        _columnsDownloadAudioBookChapter.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsDownloadAudioBookChapter.put("audio_book_id", new TableInfo.Column("audio_book_id", "INTEGER", true, 0));
        _columnsDownloadAudioBookChapter.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsDownloadAudioBookChapter.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0));
        _columnsDownloadAudioBookChapter.put("download_status", new TableInfo.Column("download_status", "INTEGER", true, 0));
        _columnsDownloadAudioBookChapter.put("episode_index", new TableInfo.Column("episode_index", "INTEGER", true, 0));
        _columnsDownloadAudioBookChapter.put("download_size", new TableInfo.Column("download_size", "INTEGER", true, 0));
        _columnsDownloadAudioBookChapter.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0));
        _columnsDownloadAudioBookChapter.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDownloadAudioBookChapter.put("download_percent", new TableInfo.Column("download_percent", "REAL", true, 0));
        _columnsDownloadAudioBookChapter.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsDownloadAudioBookChapter.put("file_status", new TableInfo.Column("file_status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadAudioBookChapter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadAudioBookChapter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadAudioBookChapter = new TableInfo("download_audio_book_chapter", _columnsDownloadAudioBookChapter, _foreignKeysDownloadAudioBookChapter, _indicesDownloadAudioBookChapter);
        final TableInfo _existingDownloadAudioBookChapter = TableInfo.read(_db, "download_audio_book_chapter");
        // Any difference in columns, types, nullability, keys, foreign keys or indices makes
        // opening fail, with a message that prints both the expected and the found table.
        if (! _infoDownloadAudioBookChapter.equals(_existingDownloadAudioBookChapter)) {
          throw new IllegalStateException("Migration didn't properly handle download_audio_book_chapter(com.sysato.comic.db.download.DownloadAudioBookInfo).\n"
                  + " Expected:\n" + _infoDownloadAudioBookChapter + "\n"
                  + " Found:\n" + _existingDownloadAudioBookChapter);
        }
      }
    }, "4cc19646673c72766ea42003b0209c02", "eda3ce62e2534c1788bbacdfe4c860f2");
    // The helper opens the file under configuration.name and routes its lifecycle events to the
    // callback built above; which helper is used depends on the factory in the configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change tracking covers only this one table.
    return new InvalidationTracker(this, "download_audio_book_chapter");
  }

  @Override
  DownloadAudioBookDao getDownloadDao() {
    // Fast path with no lock once the DAO exists; the check is repeated inside the lock so two
    // threads cannot both construct it.
    if (downloadDao != null) {
      return downloadDao;
    } else {
      synchronized(this) {
        if(downloadDao == null) {
          downloadDao = new DownloadAudioBookDaoImpl(this);
        }
        return downloadDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Room's thread check runs first; the delete then runs in a transaction, so the table is
    // emptied as one unit and is rolled back if the delete fails.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_audio_book_chapter`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }
}
