/*
 * Keeps a per-book reading history in a local SQLite database and exposes it two ways: static
 * helpers that work directly on the book_history table, and ContentProvider query, insert, update
 * and delete calls routed by URI to book_history or every_book_history. The static helpers list
 * visible history newest first, look up one book, hide or delete entries by book id, and exchange
 * rows with UploadCloudHistory records for cloud sync. All of them share the static dbHelper
 * assigned in onCreate, so the provider must have been created before any helper is called. A
 * history_status of -1 marks a row as hidden: the list and lookup methods skip such rows, while
 * getHistoryAfter and countHistoryAfter still return them.
 */
package com.sysato.comic.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UploadCloudHistory;

import app.error2.AppException;
import app.selection.UriSelectionBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public class BookHistoryProvider extends ContentProvider {
    /**
     * Maps the four URI shapes to codes shared by query, update, delete, getType and insert: 1 is
     * the whole book_history table, 2 a book_history URI ending in a number, 3 the whole
     * every_book_history table and 4 an every_book_history URI ending in a number.
     */
    private static UriMatcher uriMatcher;
    /**
     * Static so the static helpers can reach the database without a provider instance; it is null
     * until onCreate runs.
     */
    private static DatabaseHelper dbHelper;

    /**
     * Matches code 1 and serves as the base for the URI that insert returns, whose appended id
     * then matches code 2.
     */
    public static final Uri bookHistoryUri = Uri.parse("content://com.book.fiction.book_history/book_history");
    public static final Uri everyBookHistoryUri = Uri.parse("content://com.book.fiction.book_history/every_book_history");

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.book.fiction.book_history", "book_history", 1);
        uriMatcher.addURI("com.book.fiction.book_history", "book_history/#", 2);
        uriMatcher.addURI("com.book.fiction.book_history", "every_book_history", 3);
        uriMatcher.addURI("com.book.fiction.book_history", "every_book_history/#", 4);
    }

    /**
     * Removes every row of book_history in one transaction and leaves every_book_history
     * untouched; if the database cannot be opened it returns silently.
     */
    public static void clearHistory() {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        db.delete("book_history", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Soft-deletes instead of removing rows: each listed id that has a row gets history_status -1
     * and recent_date set to now. A null or empty list does nothing, and ids with no row are
     * skipped. Because getHistoryAfter filters on recent_date, the fresh timestamp places the
     * hidden row in the next call made with an earlier cutoff.
     */
    public static void markHistoryHidden(ArrayList<Integer> bookIds) {
        if (bookIds != null && bookIds.size() > 0) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            db.beginTransaction();
            int bookSize = bookIds.size();
            for (int i = 0; i < bookSize; i++) {
                int bookId = bookIds.get(i);
                // The query only tests whether the book exists; the update matches on book_id, so
                // duplicate rows for one book are all hidden.
                Cursor cursor = db.query("book_history", new String[]{"book_id"}, "book_id=" + bookId, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("history_status", Integer.valueOf(-1));
                    values.put("recent_date", Long.valueOf(System.currentTimeMillis()));
                    db.update("book_history", values, "book_id=" + bookId, null);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Hard-deletes every row for each listed book id in one transaction; ids with no row delete
     * nothing, and a null or empty list returns at once.
     */
    public static void deleteHistory(ArrayList<Integer> bookIds) {
        int i;
        if (bookIds != null && bookIds.size() > 0) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getReadableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            db.beginTransaction();
            int bookSize = bookIds.size();
            for (i = 0; i < bookSize; i++) {
                db.delete("book_history", "book_id=" + bookIds.get(i).intValue(), null);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Maps visible rows to ComicDetail objects ordered by recent_date, newest first. The result is
     * never null: it is empty when the database cannot be opened or no visible row exists.
     */
    public static ArrayList<ComicDetailResult.ComicDetail> getHistoryList() {
        ArrayList<ComicDetailResult.ComicDetail> list = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return list;
        }
        db.beginTransaction();
        // A null projection reads all columns. In SQL, NULL != -1 is not true, so a row whose
        // history_status is NULL (for example one inserted through insert without that column) is
        // left out as well.
        Cursor cursor = db.query("book_history", null, "history_status != -1 ", null, null, null, "recent_date DESC");
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                int i;
                cursor.moveToFirst();
                for (i = 0; i < count; i++) {
                    ComicDetailResult.ComicDetail book = new ComicDetailResult.ComicDetail();
                    book.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
                    book.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                    book.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    book.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    book.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
                    book.lastEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
                    book.lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
                    book.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                    book.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode"));
                    book.recentDate = cursor.getLong(cursor.getColumnIndexOrThrow("recent_date"));
                    // Type 3 is the same value that getHistoryAfter sets on its records.
                    book.type = 3;
                    list.add(book);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return list;
    }

    /**
     * Returns rows with recent_date strictly greater than after, newest first, hidden rows
     * included with their history_status. A pageSize above 0 becomes the LIMIT (pageSize 20 gives
     * at most 20 rows), and 0 or less means no limit. Returns null if the database cannot be
     * opened but an empty list when nothing matches, so callers have to handle both.
     */
    public static ArrayList<UploadCloudHistory> getHistoryAfter(long after, int pageSize) {
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        db.beginTransaction();
        int count;
        int i;
        // The cutoff is passed as a string argument; recent_date is declared INTEGER, so SQLite's
        // type affinity converts the argument and the comparison is numeric.
        cursor = db.query("book_history", null, "recent_date > ?", new String[]{String.valueOf(after)}, null, null, "recent_date DESC", pageSize > 0 ? String.valueOf(pageSize) : null);
        ArrayList<UploadCloudHistory> historyList = new ArrayList<>();
        if (cursor != null) {
            count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (i = 0; i < count; i++) {
                    UploadCloudHistory.BookHistory history = new UploadCloudHistory.BookHistory();
                    history.type = 3;
                    history.cartoonId = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
                    history.episodeCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                    history.episodeId = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
                    // The stored value is zero-based and the record's is one-based: a stored 0
                    // becomes episodeIndex 1, and insertHistories subtracts 1 again, so a round
                    // trip keeps the value.
                    history.episodeIndex = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode")) + 1;
                    history.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
                    history.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                    history.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    history.operatingTime = cursor.getLong(cursor.getColumnIndexOrThrow("recent_date"));
                    history.pageIndex = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
                    history.historyStatus = cursor.getInt(cursor.getColumnIndexOrThrow("history_status"));
                    historyList.add(new UploadCloudHistory(history));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return historyList;
    }

    /**
     * Returns the newest visible row for the book, or null when there is none, when every row is
     * hidden or when the database cannot be opened. With duplicate rows only the first in
     * recent_date DESC order is read.
     */
    public static ComicDetailResult.ComicDetail getHistoryByBookId(int bookId) {
        Cursor cursor = null;
        ComicDetailResult.ComicDetail book = null;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return book;
        }
        db.beginTransaction();
        cursor = db.query("book_history", null, "book_id" + " = " + bookId + " AND " + "history_status" + " != -1 ", null, null, null, "recent_date DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                book = new ComicDetailResult.ComicDetail();
                book.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
                book.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                book.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                book.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                book.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
                book.lastEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
                book.lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
                book.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                book.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode"));
                book.recentDate = cursor.getLong(cursor.getColumnIndexOrThrow("recent_date"));
                book.type = 3;
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return book;
    }

    /**
     * Uses the same filter as getHistoryAfter without a limit, hidden rows included; for example
     * 45 matching rows read with a pageSize of 20 take three calls. Returns 0 when the database
     * cannot be opened.
     */
    public static int countHistoryAfter(long after) {
        int count = 0;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return count;
        }
        db.beginTransaction();
        Cursor cursor = db.query("book_history", null, "recent_date > ?", new String[]{String.valueOf(after)}, null, null, "recent_date DESC");
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * Adds cloud records only for books that have no local row; an existing row is left as it is,
     * even when the incoming record is newer. A null list does nothing, and an empty one runs an
     * empty transaction.
     */
    public static void insertHistories(ArrayList<UploadCloudHistory> histories) {
        if (histories != null) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            db.beginTransaction();
            Iterator<UploadCloudHistory> iterator = histories.iterator();
            while (iterator.hasNext()) {
                UploadCloudHistory.BookHistory item = iterator.next().toBookHistory();
                Cursor cursor = db.query("book_history", new String[]{"book_id"}, "book_id" + "=" + item.cartoonId, null, null, null, null);
                // A count of zero means the book is absent; if the query returns a null cursor,
                // nothing is inserted.
                if (cursor != null && cursor.getCount() <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("book_id", Integer.valueOf(item.cartoonId));
                    values.put("cover", item.imageUrl);
                    values.put("name", item.name);
                    values.put("status", Integer.valueOf(item.status));
                    values.put("actor", item.author);
                    values.put("episode_count", Integer.valueOf(item.episodeCount));
                    values.put("last_episode", Integer.valueOf(item.episodeId));
                    // Reverses the +1 applied in getHistoryAfter, so an episodeIndex of 1 is
                    // stored as 0.
                    values.put("last_natural_episode", Integer.valueOf(item.episodeIndex - 1));
                    values.put("last_page", Integer.valueOf(item.pageIndex));
                    values.put("recent_date", Long.valueOf(item.operatingTime));
                    values.put("history_status", Integer.valueOf(item.historyStatus));
                    db.insert("book_history", null, values);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Codes 2 and 4 pass the caller's selection through UriSelectionBuilder.buildIdSelection
     * together with the URI, and codes 1 and 3 use it unchanged. Returns the number of rows
     * deleted, or -1 when the database cannot be opened, and throws IllegalArgumentException for
     * an unmatched URI. Unlike insert, it sends no change notification.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }
        int delete = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                delete = db.delete("book_history", selection, selectionArgs);
                break;
            case 2:
                delete = db.delete("book_history", UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            case 3:
                delete = db.delete("every_book_history", selection, selectionArgs);
                break;
            case 4:
                delete = db.delete("every_book_history", UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return delete;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.sysato.book_episode_item_green_bg.book_history";
            case 2:
                return "vnd.android.cursor.item/vnd.sysato.book_episode_item_green_bg.book_history";
            case 3:
                return "vnd.android.cursor.dir/vnd.sysato.book_episode_item_green_bg.book_history";
            case 4:
                return "vnd.android.cursor.item/vnd.sysato.book_episode_item_green_bg.book_history";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        long rowId;
        Uri insertedItem;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowId = db.insert("book_history", null, values);
                if (rowId == -1) {
                    return null;
                }
                insertedItem = ContentUris.withAppendedId(bookHistoryUri, rowId);
                getContext().getContentResolver().notifyChange(insertedItem, null);
                return insertedItem;
            case 3:
                rowId = db.insert("every_book_history", null, values);
                if (rowId == -1) {
                    return null;
                }
                insertedItem = ContentUris.withAppendedId(everyBookHistoryUri, rowId);
                getContext().getContentResolver().notifyChange(insertedItem, null);
                return insertedItem;
            default:
                throw new AppException("Failed to insert row into " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                return db.query("book_history", projection, selection, selectionArgs, null, null, sortOrder);
            case 2:
                return db.query("book_history", projection, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs, null, null, sortOrder);
            case 3:
                return db.query("every_book_history", projection, selection, selectionArgs, null, null, sortOrder);
            case 4:
                return db.query("every_book_history", projection, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }
        int update = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                update = db.update("book_history", values, selection, selectionArgs);
                break;
            case 2:
                update = db.update("book_history", values, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            case 3:
                update = db.update("every_book_history", values, selection, selectionArgs);
                break;
            case 4:
                update = db.update("every_book_history", values, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return update;
    }

    /**
     * Schema version 3 of book_history.db: onCreate builds the current layout in one step, while
     * onUpgrade brings older files forward from their stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "book_history.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the row id returned by insert
            // equals _id. book_id has no unique constraint; one row per book is kept only by the
            // existence check in insertHistories.
            database.execSQL("CREATE TABLE book_history (_id INTEGER PRIMARY KEY,book_id INTEGER,cover TEXT,name TEXT,status INTEGER,actor TEXT,last_episode INTEGER,last_page INTEGER,episode_count INTEGER,last_natural_episode INTEGER,recent_date INTEGER,history_status INTEGER );");
            database.execSQL("CREATE TABLE every_book_history (_id INTEGER PRIMARY KEY,book_id INTEGER,episode_id INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Starting from version 1, both steps run; from version 2, only the column is added;
            // any other old version changes nothing.
            switch (oldVersion) {
                case 1:
                    database.execSQL("CREATE TABLE every_book_history (_id INTEGER PRIMARY KEY,book_id INTEGER,episode_id INTEGER );");
                    // falls through: version 1 also lacks the history_status column
                case 2:
                    // DEFAULT 0 gives rows that already exist a status that passes the
                    // history_status != -1 filter, so upgraded history stays visible.
                    database.execSQL("ALTER TABLE book_history ADD history_status INTEGER DEFAULT 0");
                    break;
                default:
                    break;
            }
        }
    }
}
