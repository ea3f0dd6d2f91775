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

import androidx.annotation.NonNull;

import app.error2.AppException;
import app.selection.UriSelectionBuilder;

public class DownloadEpisodeProvider extends ContentProvider {

    public static final Uri contentUri = Uri.parse("content://com.book.fiction.download_episode/episode");
    public static EpisodeDbHelper dbHelper;
    private static UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.book.fiction.download_episode", "episode", 1);
        uriMatcher.addURI("com.book.fiction.download_episode", "episode/#", 2);
    }

    @Override
    public boolean onCreate() {
        if (dbHelper == null) {
            Context context = getContext();
            dbHelper = new EpisodeDbHelper(context);
        }
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Cursor c;
        switch (uriMatcher.match(uri)) {
            case 1:
                c = db.query(EpisodeDbHelper.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case 2:
                c = db.query(EpisodeDbHelper.TABLE_NAME, projection, UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return c;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }

        switch (uriMatcher.match(uri)) {
            case 1:
                return db.update(EpisodeDbHelper.TABLE_NAME, values, selection,
                        selectionArgs);
            case 2:
                return db.update(EpisodeDbHelper.TABLE_NAME, values, UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.sysato.comic.download_episode";
            case 2:
                return "vnd.android.cursor.item/vnd.sysato.comic.download_episode";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        Uri insertUri;
        switch (uriMatcher.match(uri)) {
            case 1:
                long rowId = db.insert(EpisodeDbHelper.TABLE_NAME, null, values);
                if (rowId == -1) {
                    return null;
                }
                insertUri = ContentUris.withAppendedId(contentUri,
                        rowId);
                getContext().getContentResolver().notifyChange(insertUri, null);
                return insertUri;
            default:
                throw new AppException("Failed to insert row into "
                        + uri);
        }

    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }

        switch (uriMatcher.match(uri)) {
            case 1:
                return db.delete(EpisodeDbHelper.TABLE_NAME, selection, selectionArgs);
            case 2:
                return db.delete(EpisodeDbHelper.TABLE_NAME, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

    }

    private static class EpisodeDbHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "download_episode";
        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "download_episode.db";

        public EpisodeDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "cartoon_id INTEGER,"
                            + "title TEXT,"
                            + "image_url TEXT,"
                            + "episode_id INTEGER,"
                            + "download_status INTEGER,"
                            + "episode_index INTEGER,"
                            + "download_progress INTEGER,"
                            + "download_percent_progress DECIMAL,"
                            + "episode_pictures_count INTEGER,"
                            + "total_episode_size BIGINT,"
                            + "download_file_path TEXT"
                            + ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

}
