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

public class DownloadPictureProvider extends ContentProvider {

    public static final Uri contentUri = Uri.parse("content://com.book.fiction.download_picture/picture");
    private static UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    private static PictureDbHelper dbHelper;

    static {
        uriMatcher.addURI("com.book.fiction.download_picture", "picture", 1);
        uriMatcher.addURI("com.book.fiction.download_picture", "picture/#", 2);
    }

    public DownloadPictureProvider() {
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
                return db.delete(PictureDbHelper.TABLE_NAME, selection, selectionArgs);
            case 2:
                return db.delete(
                        PictureDbHelper.TABLE_NAME, UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.sysato.comic.picture";
            case 2:
                return "vnd.android.cursor.item/vnd.sysato.comic.picture";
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
                long rowId = db.insert(PictureDbHelper.TABLE_NAME, null, values);
                if (rowId == -1) {
                    return null;
                }
                insertUri = ContentUris.withAppendedId(contentUri, rowId);
                getContext().getContentResolver().notifyChange(insertUri, null);
                return insertUri;
            default:
                throw new AppException("Failed to insert row into "
                        + uri);
        }

    }

    @Override
    public boolean onCreate() {
        if (dbHelper == null) {
            Context context = getContext();
            dbHelper = new PictureDbHelper(context);
        }
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Cursor c;
        switch (uriMatcher.match(uri)) {
            case 1:
                c = db.query(PictureDbHelper.TABLE_NAME, projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                c = db.query(
                        PictureDbHelper.TABLE_NAME, projection,
                        UriSelectionBuilder.buildIdSelection(uri, selection),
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
                return db.update(PictureDbHelper.TABLE_NAME, values, selection,
                        selectionArgs);
            case 2:
                return db.update(PictureDbHelper.TABLE_NAME, values,
                        UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

    }

    private static class PictureDbHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "download_picture";
        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "download_picture.db";

        public PictureDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "episode_id INTEGER,"
                            + "download_status INTEGER,"
                            + "image_url TEXT,"
                            + "download_picture_width INTEGER,"
                            + "download_picture_height INTEGER,"
                            + "download_picture_size INTEGER,"
                            + "download_file_path TEXT"
                            + ");"
            );

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        }

    }
}
