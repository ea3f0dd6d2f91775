/*
 * Implements the book-history DAO on top of one RoomDatabase. The constructor builds three
 * reusable write pieces: an insertion adapter that upserts all eleven columns, a deletion adapter
 * that removes rows by id, and a shared statement that empties the table. Each write runs inside a
 * begin, success, end transaction. Reads bind their arguments into a pooled RoomSQLiteQuery, copy
 * each cursor row field by field into a new AudioBookHistory, and close the cursor and release the
 * query in finally. The same column mapping appears in four read methods and in bind(), so a
 * schema change must be applied to all five.
 */
package com.sysato.comic.db.audio.history;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AudioBookHistoryDaoImpl implements AudioBookHistoryDao {
  /**
   * Every adapter, shared statement and query in this class runs against this one database
   * instance.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<AudioBookHistory> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<AudioBookHistory> deletionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public AudioBookHistoryDaoImpl(RoomDatabase database) {
    this.database = database;
    // The column order in createQuery() must match the indices used in bind(). Swapping two of
    // them would store values in the wrong columns.
    this.insertionAdapter = new EntityInsertionAdapter<AudioBookHistory>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `audio_book_history`(`id`,`cover`,`name`,`author`,`status`,`episode_count`,`episode_index`,`episode_id`,`position`,`recent_date`,`history_status`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioBookHistory value) {
        stmt.bindLong(1, value.bookId);
        // cover, name and author are nullable columns, so a null field is bound explicitly as SQL
        // NULL instead of being passed to bindString.
        if (value.cover == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.cover);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.author == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.author);
        }
        // The int fields are widened to long for bindLong. position and recent_date are already
        // long, so no value is cut short on write.
        stmt.bindLong(5, value.status);
        stmt.bindLong(6, value.episodeCount);
        stmt.bindLong(7, value.episodeIndex);
        stmt.bindLong(8, value.episodeId);
        stmt.bindLong(9, value.position);
        stmt.bindLong(10, value.recentDate);
        stmt.bindLong(11, value.historyStatus);
      }
    };
    // Deletion matches on id only, so the other fields of each passed entity are ignored. An
    // entity whose id has no row deletes nothing.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AudioBookHistory>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `audio_book_history` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioBookHistory value) {
        stmt.bindLong(1, value.bookId);
      }
    };
    // One DELETE statement is shared across deleteAll() calls. Each call takes it with acquire()
    // and hands it back with release().
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM audio_book_history";
        return _query;
      }
    };
  }

  /**
   * The whole list is written in one transaction, so rows that share an id replace one another
   * instead of failing the batch.
   */
  @Override
  public void insertAll(List<AudioBookHistory> list) {
    // endTransaction() in finally runs on both paths. setTransactionSuccessful() is skipped if
    // insert(list) throws part-way through the batch.
    database.beginTransaction();
    try {
      insertionAdapter.insert(list);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(List<AudioBookHistory> entities) {
    // handleMultiple runs the DELETE once per entity inside this single transaction. If one of
    // them throws, the success mark is skipped and none of the deletions are kept.
    database.beginTransaction();
    try {
      deletionAdapter.handleMultiple(entities);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int countRecentAfter(long time) {
    final String sql = "SELECT count(*) FROM audio_book_history WHERE recent_date > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _result;
      // count(*) always returns exactly one row, so the 0 branch only guards against an empty
      // cursor. For example, with time = 1000 and rows at 900, 1000 and 1500, the result is 1,
      // because the comparison is strictly greater.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AudioBookHistory> findRecentAfterWithLimit(long time, int limit) {
    // Example: rows with recent_date 5, 9 and 7, time 4 and limit 2 return the row at 9 and then
    // the row at 7.
    final String sql = "SELECT * FROM audio_book_history WHERE recent_date > ? ORDER BY recent_date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    // Arguments bind in the order their ? marks appear. time goes to slot 1 and limit to slot 2,
    // and SQLite treats a negative LIMIT as no limit.
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      // Indices are resolved by name before the loop, so the mapping stays correct whatever order
      // SELECT * returns the columns in.
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
      final int _cursorIndexOfHistoryStatus = _cursor.getColumnIndexOrThrow("history_status");
      // The list is presized from getCount(). When no row matches, the result is an empty list,
      // not null.
      final List<AudioBookHistory> _result = new ArrayList<AudioBookHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AudioBookHistory _item;
        _item = new AudioBookHistory();
        _item.bookId = _cursor.getInt(_cursorIndexOfBookId);
        // getString yields null for a NULL column, which matches the nullable cover, name and
        // author fields.
        _item.cover = _cursor.getString(_cursorIndexOfCover);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.author = _cursor.getString(_cursorIndexOfAuthor);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
        _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        // position and recent_date are read with getLong, because getInt would cut off values
        // outside the int range.
        _item.position = _cursor.getLong(_cursorIndexOfPosition);
        _item.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
        _item.historyStatus = _cursor.getInt(_cursorIndexOfHistoryStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AudioBookHistory> findAllActive() {
    final String sql = "SELECT * FROM audio_book_history WHERE history_status = 0 ORDER BY recent_date DESC";
    // The query has no placeholders, so it is acquired with 0 slots and nothing is bound. Rows
    // with any history_status other than 0 are left out.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
      final int _cursorIndexOfHistoryStatus = _cursor.getColumnIndexOrThrow("history_status");
      final List<AudioBookHistory> _result = new ArrayList<AudioBookHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AudioBookHistory _item;
        _item = new AudioBookHistory();
        _item.bookId = _cursor.getInt(_cursorIndexOfBookId);
        _item.cover = _cursor.getString(_cursorIndexOfCover);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.author = _cursor.getString(_cursorIndexOfAuthor);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
        _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        _item.position = _cursor.getLong(_cursorIndexOfPosition);
        _item.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
        _item.historyStatus = _cursor.getInt(_cursorIndexOfHistoryStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AudioBookHistory findActiveById(int id) {
    final String sql = "SELECT * FROM audio_book_history WHERE id = (?) AND history_status = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
      final int _cursorIndexOfHistoryStatus = _cursor.getColumnIndexOrThrow("history_status");
      // id is the primary key, so at most one row can match. When moveToFirst() fails, there is no
      // active row with that id and the method returns null.
      final AudioBookHistory _result;
      if (_cursor.moveToFirst()) {
        _result = new AudioBookHistory();
        _result.bookId = _cursor.getInt(_cursorIndexOfBookId);
        _result.cover = _cursor.getString(_cursorIndexOfCover);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.author = _cursor.getString(_cursorIndexOfAuthor);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _result.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
        _result.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        _result.position = _cursor.getLong(_cursorIndexOfPosition);
        _result.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
        _result.historyStatus = _cursor.getInt(_cursorIndexOfHistoryStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empties audio_book_history with a single statement and leaves the table itself in place.
   */
  @Override
  public void deleteAll() {
    // The statement is taken before beginTransaction() and released in finally after
    // endTransaction(), so it is handed back even if executeUpdateDelete() throws.
    final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(stmt);
    }
  }

  @Override
  public List<AudioBookHistory> findRecentAfter(long time) {
    // Uses the same filter and order as findRecentAfterWithLimit but has no cap, so it returns
    // every row newer than time.
    final String sql = "SELECT * FROM audio_book_history WHERE recent_date > ? ORDER BY recent_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeIndex = _cursor.getColumnIndexOrThrow("episode_index");
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
      final int _cursorIndexOfRecentDate = _cursor.getColumnIndexOrThrow("recent_date");
      final int _cursorIndexOfHistoryStatus = _cursor.getColumnIndexOrThrow("history_status");
      final List<AudioBookHistory> _result = new ArrayList<AudioBookHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AudioBookHistory _item;
        _item = new AudioBookHistory();
        _item.bookId = _cursor.getInt(_cursorIndexOfBookId);
        _item.cover = _cursor.getString(_cursorIndexOfCover);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.author = _cursor.getString(_cursorIndexOfAuthor);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _item.episodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
        _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        _item.position = _cursor.getLong(_cursorIndexOfPosition);
        _item.recentDate = _cursor.getLong(_cursorIndexOfRecentDate);
        _item.historyStatus = _cursor.getInt(_cursorIndexOfHistoryStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(AudioBookHistory audioBookHistory) {
    // Uses the same endTransaction()-in-finally pattern as insertAll(). setTransactionSuccessful()
    // runs only after insert() returns.
    database.beginTransaction();
    try {
      // With REPLACE, an existing row with the same id is removed and this entity is written in
      // its place, so every column is overwritten from the entity's fields.
      insertionAdapter.insert(audioBookHistory);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
