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

import com.sysato.comic.models.DownloadDetailInfo;

import app.error2.AppException;
import app.selection.UriSelectionBuilder;

import java.util.ArrayList;

public class DownloadDetailProvider extends ContentProvider {

    public static final Uri contentUri = Uri.parse("content://com.book.fiction.download_detail/download_detail");
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static DetailDbHelper dbHelper;

    static {
        uriMatcher.addURI("com.book.fiction.download_detail", "download_detail", 1);
        uriMatcher.addURI("com.book.fiction.download_detail", "download_detail/#", 2);
    }

    @NonNull
    public static ArrayList<DownloadDetailInfo> queryAll() {
        ArrayList<DownloadDetailInfo> list = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return list;
        }
        db.beginTransaction();
        Cursor cursor = db.query(DetailDbHelper.TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            boolean loop = cursor.moveToFirst();
            while (loop) {
                DownloadDetailInfo info = new DownloadDetailInfo();
                info.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("cartoon_id"));
                info.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                info.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                info.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                info.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                info.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                info.episodeCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                info.episodePath = cursor.getString(cursor.getColumnIndexOrThrow("download_episode_path"));
                info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestaps"));
                list.add(info);
                loop = cursor.moveToNext();
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return list;
    }

    @Override
    public boolean onCreate() {
        if (dbHelper == null) {
            Context context = getContext();
            dbHelper = new DetailDbHelper(context);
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
                c = db.query(DetailDbHelper.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 2:
                c = db.query(
                        DetailDbHelper.TABLE_NAME,
                        projection,
                        UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return c;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }

        switch (uriMatcher.match(uri)) {
            case 1:
                return db.update(
                        DetailDbHelper.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
            case 2:
                return db.update(
                        DetailDbHelper.TABLE_NAME,
                        values,
                        UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.sysato.comic.download_detail";
            case 2:
                return "vnd.android.cursor.item/vnd.sysato.comic.download_detail";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues initialValues) {
        long rowId;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Uri result;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowId = db.insert(DetailDbHelper.TABLE_NAME, null, initialValues);
                if (rowId == -1) {
                    return null;
                }
                result = ContentUris.withAppendedId(contentUri, rowId);
                getContext().getContentResolver().notifyChange(result, null);
                return result;
            default:
                throw new AppException("Failed to insert row into " + uri);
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
                return db.delete(
                        DetailDbHelper.TABLE_NAME,
                        selection,
                        selectionArgs);
            case 2:
                return db.delete(
                        DetailDbHelper.TABLE_NAME,
                        UriSelectionBuilder.buildIdSelection(uri, selection),
                        selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

    }

    private static class DetailDbHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "download_detail";
        private static final int DB_VERSION = 2;
        private static final String DB_NAME = "download_detail.db";

        public DetailDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "cartoon_id INTEGER,"
                            + "name TEXT," + "author TEXT," + "type INTEGER," + "image_url TEXT," + "status INTEGER,"
                            + "episode_count INTEGER," + "download_episode_path TEXT," + "timestaps INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1) {
                db.execSQL(
                        "ALTER TABLE " + TABLE_NAME + " ADD type INTEGER DEFAULT 1");
            }
        }

    }

}
