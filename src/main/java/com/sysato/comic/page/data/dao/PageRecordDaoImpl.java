/*
 * Implements PageRecordDao on the given database: insert writes one record through an insertion
 * adapter, findBySessionId maps each matching row to a new PageRecord, and deleteUpTo runs a
 * delete statement that is compiled once and reused. Each write runs in its own transaction, which
 * is rolled back if the statement throws.
 */
package com.sysato.comic.page.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sysato.comic.page.data.entity.PageRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PageRecordDaoImpl implements PageRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPageRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUpTo;

  public PageRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPageRecord = new EntityInsertionAdapter<PageRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a recordId of 0 into NULL so SQLite assigns the next AUTOINCREMENT
        // id; any other value is inserted as given, and OR ABORT makes a clash with an existing id
        // fail the insert.
        return "INSERT OR ABORT INTO `PageRecord`(`id`,`page_key`,`start_time`,`end_time`,`session_id`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageRecord value) {
        stmt.bindLong(1, value.recordId);
        // pageKey maps to the one nullable column, so null is bound explicitly; the other fields
        // are primitives.
        if (value.pageKey == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.pageKey);
        }
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        stmt.bindLong(5, value.sessionId);
      }
    };
    this.__preparedStmtOfDeleteUpTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pagerecord WHERE session_id <= ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(PageRecord record) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPageRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PageRecord> findBySessionId(int sessionId) {
    final String _sql = "SELECT * FROM pagerecord WHERE session_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name, so the mapping does not depend on column
      // order; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPageKey = _cursor.getColumnIndexOrThrow("page_key");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      // Presized to the row count; with no match the list is empty, never null.
      final List<PageRecord> _result = new ArrayList<PageRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PageRecord _item;
        _item = new PageRecord();
        _item.recordId = _cursor.getInt(_cursorIndexOfRecordId);
        _item.pageKey = _cursor.getString(_cursorIndexOfPageKey);
        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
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
  public void deleteUpTo(int sessionId) {
    // The shared statement is released in finally so a later call can reuse it; for example,
    // deleteUpTo(3) removes records of sessions 1, 2 and 3 and keeps those of session 4.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUpTo.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, sessionId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUpTo.release(_stmt);
    }
  }
}
