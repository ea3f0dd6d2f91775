/*
 * Implements DownloadAudioBookDao by running fixed SQL against a RoomDatabase. Inserts and deletes
 * each run inside their own transaction, while the two reads run a single query and copy each
 * cursor row onto a DownloadAudioBookInfo field by field. The insertion adapter and the delete
 * statement are built once in the constructor and reused; the delete statement is acquired before
 * each use and released after it. Column names in this SQL must match the table that
 * DownloadAudioBookDatabase_Impl creates, and bind positions must follow the column order written
 * in the INSERT text.
 */
package com.sysato.comic.db.download;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DownloadAudioBookDaoImpl implements DownloadAudioBookDao {
  /**
   * Database that every statement, transaction and query in this class runs on.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DownloadAudioBookInfo> __insertionAdapterOfDownloadAudioBookInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByBookAndEpisode;

  public DownloadAudioBookDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadAudioBookInfo = new EntityInsertionAdapter<DownloadAudioBookInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL so that SQLite assigns a fresh AUTOINCREMENT
        // id; a nonzero rowId keeps that id, and OR REPLACE overwrites the row already holding it.
        // Example: a new DownloadAudioBookInfo has rowId 0, so inserting it adds a row, while an
        // object read back with rowId 7 replaces row 7.
        return "INSERT OR REPLACE INTO `download_audio_book_chapter`(`_id`,`audio_book_id`,`title`,`episode_id`,`download_status`,`episode_index`,`download_size`,`file_path`,`url`,`download_percent`,`size`,`file_status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadAudioBookInfo value) {
        // Indexes 1 to 12 follow the column list in createQuery; reordering one without the other
        // writes values into the wrong columns.
        stmt.bindLong(1, value.rowId);
        stmt.bindLong(2, value.audioBookId);
        // title, file_path and url are nullable columns, so a Java null is bound as SQL NULL
        // rather than passed to bindString, which rejects null.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        stmt.bindLong(4, value.episodeId);
        stmt.bindLong(5, value.downloadStatus);
        stmt.bindLong(6, value.episodeIndex);
        stmt.bindLong(7, value.downloadSize);
        if (value.filePath == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.filePath);
        }
        if (value.url == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.url);
        }
        // The float percentage is widened to double to bind the REAL column.
        stmt.bindDouble(10, value.downloadPercent);
        stmt.bindLong(11, value.size);
        stmt.bindLong(12, value.fileStatus);
      }
    };
    new EntityDeletionOrUpdateAdapter<DownloadAudioBookInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_audio_book_chapter` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadAudioBookInfo value) {
        stmt.bindLong(1, value.rowId);
      }
    };
    // The compiled delete is handed out by acquire and must be returned with release after each
    // use so it can be used again.
    this.__preparedStmtOfDeleteByBookAndEpisode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_audio_book_chapter WHERE audio_book_id = ? AND episode_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(DownloadAudioBookInfo chapter) {
    // endTransaction in finally commits only if setTransactionSuccessful was reached, so an
    // exception from insert rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadAudioBookInfo.insert(chapter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByBookAndEpisode(int audioBookId, int episodeId) {
    // The statement is acquired before the transaction opens and released only after it ends,
    // inside finally, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBookAndEpisode.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, audioBookId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, episodeId);
      // Removes every row holding this book and episode pair; when no row matches, nothing changes
      // and no error is raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByBookAndEpisode.release(_stmt);
    }
  }

  @Override
  public List<DownloadAudioBookInfo> getAll() {
    final String _sql = "SELECT * FROM download_audio_book_chapter";
    // The query takes no bind arguments; it is released in finally, after the cursor has been
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow raises IllegalArgumentException when a column is absent, so a schema
      // mismatch fails here instead of reading the wrong columns.
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfAudioBookId = _cursor.getColumnIndexOrThrow("audio_book_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("download_status");
      final int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
      final int _cursorIndexOfDownloadSize = _cursor.getColumnIndexOrThrow("download_size");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfDownloadPercent = _cursor.getColumnIndexOrThrow("download_percent");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfFileStatus = _cursor.getColumnIndexOrThrow("file_status");
      // Sized from the row count so the list does not grow while it is being filled.
      final List<DownloadAudioBookInfo> _result = new ArrayList<DownloadAudioBookInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadAudioBookInfo _item;
        _item = new DownloadAudioBookInfo();
        _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.audioBookId = _cursor.getInt(_cursorIndexOfAudioBookId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        _item.downloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
        _item.downloadSize = _cursor.getLong(_cursorIndexOfDownloadSize);
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.downloadPercent = _cursor.getFloat(_cursorIndexOfDownloadPercent);
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _item.fileStatus = _cursor.getInt(_cursorIndexOfFileStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DownloadAudioBookInfo getByEpisodeId(int episodeId) {
    // The parameter is bound by position, so its Java name does not need to match the :id
    // placeholder in the interface.
    final String _sql = "SELECT * FROM download_audio_book_chapter WHERE episode_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, episodeId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfAudioBookId = _cursor.getColumnIndexOrThrow("audio_book_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("download_status");
      final int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
      final int _cursorIndexOfDownloadSize = _cursor.getColumnIndexOrThrow("download_size");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfDownloadPercent = _cursor.getColumnIndexOrThrow("download_percent");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfFileStatus = _cursor.getColumnIndexOrThrow("file_status");
      final DownloadAudioBookInfo _result;
      // Only the first matching row is used. The table has no unique index on episode_id, so any
      // further rows with the same id are ignored. When nothing matches the method returns null,
      // and callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new DownloadAudioBookInfo();
        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.audioBookId = _cursor.getInt(_cursorIndexOfAudioBookId);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        _result.downloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _result.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
        _result.downloadSize = _cursor.getLong(_cursorIndexOfDownloadSize);
        _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.downloadPercent = _cursor.getFloat(_cursorIndexOfDownloadPercent);
        _result.size = _cursor.getLong(_cursorIndexOfSize);
        _result.fileStatus = _cursor.getInt(_cursorIndexOfFileStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on both the return path and the exception
      // path.
      _cursor.close();
      _statement.release();
    }
  }
}
