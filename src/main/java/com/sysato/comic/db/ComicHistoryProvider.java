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

/**
 * Comic reading history, the comic counterpart of BookHistoryProvider. comic_history holds one
 * progress row per comic (columns as HistoryDao writes them), every_comic_history the comic_id /
 * episode_id pairs already read. recent_date is in milliseconds; history_status -1 hides a row
 * that still has to reach the cloud. The static helpers go straight to SQLite and need onCreate to
 * have run.
 */
public class ComicHistoryProvider extends ContentProvider {
    private static final String AUTHORITY = "com.book.fiction.comic_history";
    private static UriMatcher uriMatcher;
    private static DatabaseHelper dbHelper;

    public static final Uri comicHistoryUri = Uri.parse("content://" + AUTHORITY + "/comic_history");
    public static final Uri everyComicHistoryUri = Uri.parse("content://" + AUTHORITY + "/every_comic_history");

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "comic_history", 1);
        uriMatcher.addURI(AUTHORITY, "comic_history/#", 2);
        uriMatcher.addURI(AUTHORITY, "every_comic_history", 3);
        uriMatcher.addURI(AUTHORITY, "every_comic_history/#", 4);
    }

    public static void clearHistory() {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.delete("comic_history", null, null);
    }

    /**
     * Logged in: the rows are hidden (history_status -1) with a fresh recent_date, so the next
     * cloud sync sends them as deletions.
     */
    public static void deleteLoginHistory(ArrayList<Integer> comicIds) {
        if (comicIds == null || comicIds.size() == 0) {
            return;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        try {
            for (Integer comicId : comicIds) {
                ContentValues values = new ContentValues(2);
                values.put("history_status", -1);
                values.put("recent_date", System.currentTimeMillis());
                db.update("comic_history", values, "id=?", new String[]{String.valueOf(comicId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Not logged in: nothing has to reach the cloud, so the rows go.
     */
    public static void deleteLocalHistory(ArrayList<Integer> comicIds) {
        if (comicIds == null || comicIds.size() == 0) {
            return;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        try {
            for (Integer comicId : comicIds) {
                db.delete("comic_history", "id=?", new String[]{String.valueOf(comicId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ComicDetailResult.ComicDetail toComicDetail(Cursor cursor) {
        ComicDetailResult.ComicDetail comic = new ComicDetailResult.ComicDetail();
        comic.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        comic.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        comic.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
        comic.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
        comic.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        comic.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
        comic.lastEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
        comic.lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
        comic.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode"));
        comic.recentDate = cursor.getLong(cursor.getColumnIndexOrThrow("recent_date"));
        comic.type = 1;
        return comic;
    }

    /**
     * Visible comic history, newest first; empty when the database cannot be opened.
     */
    public static ArrayList<ComicDetailResult.ComicDetail> queryHistoryDetails() {
        ArrayList<ComicDetailResult.ComicDetail> list = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return list;
        }
        Cursor cursor = db.query("comic_history", null, "history_status != -1", null, null, null, "recent_date DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(toComicDetail(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The visible history row of one comic, or null.
     */
    public static ComicDetailResult.ComicDetail queryHistoryDetail(int comicId) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        ComicDetailResult.ComicDetail comic = null;
        Cursor cursor = db.query("comic_history", null, "id=? AND history_status != -1",
                new String[]{String.valueOf(comicId)}, null, null, "recent_date DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                comic = toComicDetail(cursor);
            }
            cursor.close();
        }
        return comic;
    }

    /**
     * Rows changed after the given time (milliseconds), hidden ones included, newest first; a
     * limit of 0 or less means all. The episode index goes out one higher than stored, as the
     * other stores give it to CloudHistorySync. Null when the database cannot be opened.
     */
    public static ArrayList<UploadCloudHistory> queryCloudHistories(long since, int limit) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        ArrayList<UploadCloudHistory> list = new ArrayList<>();
        Cursor cursor = db.query("comic_history", null, "recent_date > ?", new String[]{String.valueOf(since)},
                null, null, "recent_date DESC", limit > 0 ? String.valueOf(limit) : null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UploadCloudHistory.ComicHistory history = new UploadCloudHistory.ComicHistory();
                history.type = 1;
                history.cartoonId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                history.episodeCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                history.episodeId = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
                history.episodeIndex = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode")) + 1;
                history.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
                history.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                history.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                history.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                history.operatingTime = cursor.getLong(cursor.getColumnIndexOrThrow("recent_date"));
                history.historyStatus = cursor.getInt(cursor.getColumnIndexOrThrow("history_status"));
                history.pageIndex = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
                history.offset = cursor.getFloat(cursor.getColumnIndexOrThrow("list_offset"));
                list.add(new UploadCloudHistory(history));
            }
            cursor.close();
        }
        return list;
    }

    public static int countHistoriesAfter(long time) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return 0;
        }
        int count = 0;
        Cursor cursor = db.query("comic_history", new String[]{"id"}, "recent_date > ?",
                new String[]{String.valueOf(time)}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Writes merged cloud records (episode index one higher than stored, times in milliseconds).
     * A comic that already has a row keeps it.
     */
    public static void saveCloudHistories(ArrayList<UploadCloudHistory> histories) {
        if (histories == null) {
            return;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        try {
            for (UploadCloudHistory item : histories) {
                UploadCloudHistory.ComicHistory history = item.toComicHistory();
                Cursor cursor = db.query("comic_history", new String[]{"id"}, "id=?",
                        new String[]{String.valueOf(history.cartoonId)}, null, null, null);
                boolean exists = cursor != null && cursor.getCount() > 0;
                if (cursor != null) {
                    cursor.close();
                }
                if (!exists) {
                    ContentValues values = new ContentValues();
                    values.put("id", history.cartoonId);
                    values.put("cover", history.imageUrl);
                    values.put("name", history.name);
                    values.put("actor", history.author);
                    values.put("status", history.status);
                    values.put("episode_count", history.episodeCount);
                    values.put("last_episode", history.episodeId);
                    values.put("last_natural_episode", history.episodeIndex - 1);
                    values.put("last_page", history.pageIndex);
                    values.put("list_offset", history.offset);
                    values.put("recent_date", history.operatingTime);
                    values.put("history_status", item.historyStatus);
                    db.insert("comic_history", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String tableOf(int match, Uri uri) {
        switch (match) {
            case 1:
            case 2:
                return "comic_history";
            case 3:
            case 4:
                return "every_comic_history";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    private static String selectionOf(int match, Uri uri, String selection) {
        return (match == 2 || match == 4) ? UriSelectionBuilder.buildIdSelection(uri, selection) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        int match = uriMatcher.match(uri);
        Cursor cursor = db.query(tableOf(match, uri), projection, selectionOf(match, uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
            case 3:
                return "vnd.android.cursor.dir/vnd.sysato.comic_history";
            case 2:
            case 4:
                return "vnd.android.cursor.item/vnd.sysato.comic_history";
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
        Uri base;
        String table;
        switch (uriMatcher.match(uri)) {
            case 1:
                base = comicHistoryUri;
                table = "comic_history";
                break;
            case 3:
                base = everyComicHistoryUri;
                table = "every_comic_history";
                break;
            default:
                throw new AppException("Failed to insert row into " + uri);
        }
        long rowId = db.insert(table, null, values);
        if (rowId == -1) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(base, rowId);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }
        int match = uriMatcher.match(uri);
        int count = db.delete(tableOf(match, uri), selectionOf(match, uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }
        int match = uriMatcher.match(uri);
        int count = db.update(tableOf(match, uri), values, selectionOf(match, uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "comic_history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE comic_history (_id INTEGER PRIMARY KEY,id INTEGER,cover TEXT,name TEXT,status INTEGER,actor TEXT,last_episode INTEGER,last_page INTEGER,list_offset REAL,episode_count INTEGER,last_natural_episode INTEGER,recent_date INTEGER,history_status INTEGER DEFAULT 0 );");
            db.execSQL("CREATE TABLE every_comic_history (_id INTEGER PRIMARY KEY,comic_id INTEGER,episode_id INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
