/*
 * Implements the episode-history DAO against the RoomDatabase given to the constructor. insert
 * binds the entity's two int fields into a prepared INSERT OR REPLACE statement and runs it inside
 * a transaction. findByCartoonId binds the id into a pooled query, copies each cursor row into a
 * new entity and returns them as a list.
 */
package com.sysato.comic.db.audio.history;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AudioBookEpisodeHistoryDaoImpl implements AudioBookEpisodeHistoryDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<AudioBookEpisodeHistory> insertionAdapter;

  public AudioBookEpisodeHistoryDaoImpl(RoomDatabase database) {
    this.database = database;
    // The adapter owns the prepared insert statement, and bind() fills its placeholders in column
    // order: 1 is episode_id and 2 is cartoon_id.
    this.insertionAdapter = new EntityInsertionAdapter<AudioBookEpisodeHistory>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `audio_book_episode_history`(`episode_id`,`cartoon_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioBookEpisodeHistory value) {
        stmt.bindLong(1, value.episodeId);
        stmt.bindLong(2, value.cartoonId);
      }
    };
  }

  @Override
  public void insert(AudioBookEpisodeHistory bookHistory) {
    // endTransaction() sits in finally, so it runs even if the insert throws.
    // setTransactionSuccessful() is reached only when insert() returns normally.
    database.beginTransaction();
    try {
      insertionAdapter.insert(bookHistory);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<AudioBookEpisodeHistory> findByCartoonId(int cartoonId) {
    final String sql = "SELECT * FROM audio_book_episode_history where cartoon_id = ?";
    // acquire(sql, 1) takes a pooled query with one argument slot, and release() in finally hands
    // it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cartoonId);
    final Cursor _cursor = database.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, and getColumnIndexOrThrow
      // throws if either column is absent.
      final int _cursorIndexOfEpisodeId = _cursor.getColumnIndexOrThrow("episode_id");
      final int _cursorIndexOfCartoonId = _cursor.getColumnIndexOrThrow("cartoon_id");
      // When no row matches, the loop never runs and an empty list is returned, never null.
      final List<AudioBookEpisodeHistory> _result = new ArrayList<AudioBookEpisodeHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AudioBookEpisodeHistory _item;
        _item = new AudioBookEpisodeHistory();
        _item.episodeId = _cursor.getInt(_cursorIndexOfEpisodeId);
        _item.cartoonId = _cursor.getInt(_cursorIndexOfCartoonId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
