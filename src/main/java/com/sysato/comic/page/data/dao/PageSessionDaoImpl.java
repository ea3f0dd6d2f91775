/*
 * Implements PageSessionDao with one insertion adapter and two queries that map each session_id
 * row to a new PageSession. Cursors are closed and pooled queries released in finally blocks,
 * whether the mapping succeeds or throws.
 */
package com.sysato.comic.page.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sysato.comic.page.data.entity.PageSession;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PageSessionDaoImpl implements PageSessionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPageSession;

  public PageSessionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPageSession = new EntityInsertionAdapter<PageSession>(__db) {
      @Override
      public String createQuery() {
        // A sessionId of 0 becomes NULL through nullif, so AUTOINCREMENT chooses the id; insert
        // does not return that id, but getLatest can read it back.
        return "INSERT OR ABORT INTO `PageSession`(`session_id`) VALUES (nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageSession value) {
        stmt.bindLong(1, value.sessionId);
      }
    };
  }

  @Override
  public void insert(PageSession session) {
    // The insert runs in its own transaction, which endTransaction rolls back unless
    // setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPageSession.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PageSession> getAll() {
    final String _sql = "SELECT * FROM pagesession";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final List<PageSession> _result = new ArrayList<PageSession>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PageSession _item;
        _item = new PageSession();
        _item.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PageSession getLatest() {
    // Sorting by session_id descending and taking one row yields the largest id; for example,
    // sessions 1, 2 and 5 give 5, and an empty table gives null rather than an exception.
    final String _sql = "SELECT * FROM pagesession order by session_id desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final PageSession _result;
      if(_cursor.moveToFirst()) {
        _result = new PageSession();
        _result.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
