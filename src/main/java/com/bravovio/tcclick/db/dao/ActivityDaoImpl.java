/*
 * Implements ActivityDao against a RoomDatabase, mapping activity rows to Activity2 objects and
 * deleting rows by an id bound. Reads build a one-shot RoomSQLiteQuery and copy each cursor row
 * into a new object. Deletes reuse one prepared statement inside their own transaction. Read with
 * getAll, then deleteUpTo with the highest id seen, a caller drops exactly the rows it read and
 * keeps any inserted later.
 */
package com.bravovio.tcclick.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bravovio.tcclick.db.entity.Activity2;

import java.util.ArrayList;
import java.util.List;

public final class ActivityDaoImpl implements ActivityDao {
  private final RoomDatabase __db;

  /**
   * Prepared DELETE reused across calls; every acquire is paired with a release, as deleteUpTo
   * does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUpTo;

  public ActivityDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    new EntityInsertionAdapter<Activity2>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `activities`(`id`,`activity`,`start_at`,`end_at`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Activity2 value) {
        stmt.bindLong(1, value.id);
        if (value.activity == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.activity);
        }
        stmt.bindLong(3, value.startAt);
        stmt.bindLong(4, value.endAt);
      }
    };
    this.__preparedStmtOfDeleteUpTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activities WHERE id <= ?";
        return _query;
      }
    };
  }

  @Override
  public List<Activity2> getAll() {
    final String _sql = "SELECT * FROM activities order by id";
    // The query takes zero bind arguments; it comes from a shared pool and goes back to it through
    // release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfActivity = _cursor.getColumnIndexOrThrow("activity");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfEndAt = _cursor.getColumnIndexOrThrow("end_at");
      // The row count sizes the list up front; an empty table gives an empty list, never null.
      final List<Activity2> _result = new ArrayList<Activity2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Activity2 _item;
        _item = new Activity2();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.activity = _cursor.getString(_cursorIndexOfActivity);
        // Both time values are read as int to match the entity's int fields.
        _item.startAt = _cursor.getInt(_cursorIndexOfStartAt);
        _item.endAt = _cursor.getInt(_cursorIndexOfEndAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even if a column lookup throws, for
      // example when the table lacks one of the named columns.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteUpTo(int maxId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUpTo.acquire();
    // If execution throws before setTransactionSuccessful, endTransaction rolls the delete back.
    __db.beginTransaction();
    try {
      // The bound is inclusive: maxId 5 removes ids 1 through 5 and keeps 6 and later.
      _stmt.bindLong(1, maxId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUpTo.release(_stmt);
    }
  }
}
