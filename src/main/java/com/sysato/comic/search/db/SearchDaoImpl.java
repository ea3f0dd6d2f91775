/*
 * Room DAO for the search history table. insert writes one item inside a transaction and replaces
 * any existing row for the same word, which refreshes its timestamp. clearAll deletes every row
 * using a pooled shared statement. getAllHistory returns LiveData that runs the newest-first query
 * on Room's query executor and runs it again whenever search_table is invalidated by a write.
 */
package com.sysato.comic.search.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SearchDaoImpl implements SearchHistoryDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<SearchHistoryItem> insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public SearchDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<SearchHistoryItem>(database) {
      @Override
      public String createQuery() {
        // Because word is the primary key, INSERT OR REPLACE keeps one row per word, carrying the
        // latest timestamp.
        return "INSERT OR REPLACE INTO `search_table`(`word`,`timeStamps`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistoryItem value) {
        // Bind indexes are 1-based, so word goes to 1 and timeStamps to 2, and a null word is
        // bound as SQL NULL.
        if (value.getWord() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWord());
        }
        stmt.bindLong(2, value.getTimeStamps());
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "Delete from search_table";
      }
    };
  }

  @Override
  public void insert(final SearchHistoryItem item) {
    database.beginTransaction();
    try {
      insertionAdapter.insert(item);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<List<SearchHistoryItem>> getAllHistory() {
    // The query has no bind arguments, hence the count of 0, and the same statement is reused on
    // every recompute until finalize releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("Select * from search_table ORDER BY timeStamps DESC", 0);
    return new ComputableLiveData<List<SearchHistoryItem>>(database.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<SearchHistoryItem> compute() {
        // The observer is created on the first compute and registered weakly, so this field is
        // what keeps it alive for as long as the LiveData exists.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("search_table") {

            @Override
            public void onInvalidated(@NonNull Set<String> set) {
              // invalidate schedules a new compute on the executor, which delivers a fresh list to
              // active observers.
              invalidate();
            }
          };
          database.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfWord = _cursor.getColumnIndexOrThrow("word");
          final int _cursorIndexOfTimeStamps = _cursor.getColumnIndexOrThrow("timeStamps");
          // The list is sized to the row count, so an empty table yields an empty list, not null.
          final List<SearchHistoryItem> _result = new ArrayList<SearchHistoryItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SearchHistoryItem _item;
            final String _tmpWord;
            _tmpWord = _cursor.getString(_cursorIndexOfWord);
            final long _tmpTimeStamps;
            _tmpTimeStamps = _cursor.getLong(_cursorIndexOfTimeStamps);
            _item = new SearchHistoryItem(_tmpWord,_tmpTimeStamps);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally even when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction and released in finally, so it returns to
    // the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = clearStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearStatement.release(_stmt);
    }
  }
}
