/*
 * Implements EventDao against a RoomDatabase, writing Event objects through an insertion adapter
 * and reading them back in id order. Inserts and bounded deletes each run in their own
 * transaction, while reads map every cursor row into a fresh Event. The insertion adapter and the
 * prepared DELETE are built once in the constructor and reused for the life of the instance.
 */
package com.bravovio.tcclick.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bravovio.tcclick.db.entity.Event;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT statement for each Event passed to insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUpTo;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new Event left at the default id gets a key
        // generated by SQLite, while a nonzero id is stored as given; OR ABORT makes an insert
        // with an existing id fail.
        return "INSERT OR ABORT INTO `events`(`id`,`name`,`param`,`value`,`version`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        stmt.bindLong(1, value.id);
        // Each nullable text column is bound as NULL when its field is null, rather than passing
        // null to bindString.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.param == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.param);
        }
        if (value.value == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.value);
        }
        if (value.version == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.version);
        }
        // Parameters are bound by position, so indexes 1 to 6 must keep the order of the column
        // list in the query.
        stmt.bindLong(6, value.createdAt);
      }
    };
    this.__preparedStmtOfDeleteUpTo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM events WHERE id <= ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Event event) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Event> getAll() {
    final String _sql = "SELECT * FROM events order by id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfParam = _cursor.getColumnIndexOrThrow("param");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      // The row count sizes the list up front; an empty table gives an empty list, never null.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.param = _cursor.getString(_cursorIndexOfParam);
        _item.value = _cursor.getString(_cursorIndexOfValue);
        _item.version = _cursor.getString(_cursorIndexOfVersion);
        // created_at is read as int to match the entity's int field.
        _item.createdAt = _cursor.getInt(_cursorIndexOfCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteUpTo(int maxId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUpTo.acquire();
    __db.beginTransaction();
    try {
      // The bound is inclusive: maxId 10 deletes ids 1 through 10 and keeps later rows.
      _stmt.bindLong(1, maxId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUpTo.release(_stmt);
    }
  }
}
