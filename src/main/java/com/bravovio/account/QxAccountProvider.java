/*
 * Exposes one SQLite table, "account", through a content provider whose authority is a package
 * name plus ".qxaccountcontentprovider". getContentUri builds that URI for any package, while
 * matchUri accepts only the path "account" under this app's own authority. Each of delete, insert,
 * query and update runs the matching SQLiteDatabase call on that table and throws
 * IllegalArgumentException for any other URI.
 */
package com.bravovio.account;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.Nullable;

public class QxAccountProvider extends ContentProvider {

    /**
     * Built lazily on first use and kept for the process, because the authority needs a Context's
     * package name.
     */
    private static UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;

    private static String getAuthority(String packageName) {
        return packageName + ".qxaccountcontentprovider";
    }

    public static Uri getContentUri(String packageName) {
        final String authority = getAuthority(packageName);
        Uri uri = Uri.parse("content://" + authority);
        return uri.buildUpon().appendPath("account").build();
    }

    private static int matchUri(Context context, Uri uri) {
        if (uriMatcher == null) {
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            final String authority = getAuthority(context.getPackageName());
            // Only this exact authority and path match as 100; anything else gives NO_MATCH and
            // the callers throw.
            matcher.addURI(authority, "account", 100);
            uriMatcher = matcher;
        }

        return uriMatcher.match(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int code = matchUri(getContext(), uri);
        switch (code) {
            case 100:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Selection and arguments go straight to SQLite; a null selection deletes every
                // row. Returns the number of rows deleted.
                return db.delete("account", selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final int code = matchUri(getContext(), uri);
        switch (code) {
            case 100:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, for example a duplicate _id, which
                // becomes an SQLException.
                long rowId = db.insert("account", null, values);
                if (rowId > 0) {
                    final String packageName = getContext().getPackageName();
                    // On success returns the collection URI with the new row id appended.
                    return ContentUris.withAppendedId(getContentUri(packageName), rowId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened and created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = matchUri(getContext(), uri);
        switch (code) {
            case 100:
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Grouping and having are not supported; the caller must close the returned
                // cursor.
                return db.query("account", projection, selection, selectionArgs, null, null, sortOrder);

            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int code = matchUri(getContext(), uri);
        switch (code) {
            case 100:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                return db.update("account", values, selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DB_FILENAME = "account.db";
        private static final int DB_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DB_FILENAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when account.db is first created.
            String sql = "CREATE TABLE account( _id TEXT PRIMARY KEY, name TEXT NOT NULL );";
            db.execSQL(sql);
            // Seeds one row so the table is not empty right after creation.
            String init = "INSERT INTO account (_id, name) VALUES (1, '');";
            db.execSQL(init);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table with all its rows, then recreates it with the seed row.
            final String sql = "DROP TABLE IF EXISTS account";
            db.execSQL(sql);
            onCreate(db);
        }
    }
}
