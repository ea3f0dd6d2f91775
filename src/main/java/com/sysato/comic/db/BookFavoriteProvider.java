/*
 * Stores a local list of favorite comics in an SQLite table and exposes it both as a
 * ContentProvider and through static helpers that work on the same shared database helper. Each
 * row has a state column: 0 means present, and -1 means marked as removed but kept until the
 * deletion is reported. The usual flow runs in four steps. syncFavorites records ids and times,
 * getIdsWithoutDetail lists rows still missing their details, and updateFavoriteDetails fills
 * those details in. After that, getFavorites returns the visible entries and getChangesSince
 * reports what changed after a given time. The static helpers need onCreate to have run first,
 * because that is where the shared helper is built.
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

import app.selection.UriSelectionBuilder;
import app.error2.AppException;

import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.GetFavoriteDetailResult;

import java.util.ArrayList;

public class BookFavoriteProvider extends ContentProvider {
    /**
     * Shared by every instance and static helper. It stays null until onCreate assigns it, so
     * static calls made before the provider is created cannot open the database.
     */
    private static DatabaseHelper dbHelper;
    public static final Uri CONTENT_URI = Uri.parse("content://com.book.fiction.book_favorite/book_favorite");
    /**
     * -1 is the value UriMatcher uses for no match. The static block registers code 1 for the
     * whole table and code 2 for a single row addressed by a numeric id.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * The columns read by getChangesSince: the id, the last change time and the state.
     */
    public static final String[] projection;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // The schema version is 4. Opening a database created at version 1, 2 or 3 runs
            // onUpgrade, and a new install goes straight to onCreate with all columns in place.
            super(context, "book_favorite.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // operate holds the row state (0 present, -1 removed). recent_date holds the last
            // change time in seconds, which getChangesSince compares against.
            db.execSQL("CREATE TABLE book_favorite (_id INTEGER PRIMARY KEY,book_id INTEGER,cover TEXT,name TEXT,actor TEXT,pay_status INTEGER,episode_status INTEGER,is_new INTEGER,recent_date INTEGER,type INTEGER,episode_count INTEGER,updated_at INTEGER,operate INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases add only the columns each old version lacks: version 1 lacks both operate
            // and updated_at, and version 2 lacks only updated_at. Versions 1 to 3 then fall
            // through to the timestamp conversion below, while any other old version returns
            // without changing anything.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE book_favorite ADD operate INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE book_favorite ADD updated_at INTEGER DEFAULT 0");
                    break;
                case 2:
                    db.execSQL("ALTER TABLE book_favorite ADD updated_at INTEGER DEFAULT 0");
                    break;
                case 3:
                    break;
                default:
                    return;
            }
            // Convert millisecond timestamps to seconds
            db.execSQL("UPDATE book_favorite SET recent_date = recent_date/1000 ".concat(" WHERE recent_date > 100000000000"));
        }
    }

    static {
        uriMatcher.addURI("com.book.fiction.book_favorite", "book_favorite", 1);
        uriMatcher.addURI("com.book.fiction.book_favorite", "book_favorite/#", 2);
        projection = new String[]{"book_id", "recent_date", "operate"};
    }

    // Marks existing entries as removed (operate = -1) instead of deleting the rows
    public static boolean touchFavorites(ArrayList<Integer> favs) {
        SQLiteDatabase writableDatabase;
        if (favs != null) {
            try {
                writableDatabase =  dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            writableDatabase.beginTransaction();
            for (Integer num :  favs) {
                // The existence check and the update run inside one transaction, so a batch is
                // committed together.
                Cursor cursor =  writableDatabase.query("book_favorite", new String[]{"book_id"}, "book_id=" + num, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.put("recent_date", Long.valueOf(PrefsHelper.getCurrentTimeSeconds()));
                    values.put("operate", Integer.valueOf(-1));
                    writableDatabase.update("book_favorite", values, "book_id = " + num, null);
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Unlike touchFavorites, this removes the rows outright, so these ids will not appear in
     * getChangesSince. A null or empty array returns before the database is opened.
     */
    public static void deleteFavorites(String[] ids) {
        if (ids != null && ids.length != 0) {
            SQLiteDatabase writableDatabase;
            try {
                writableDatabase =  dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            writableDatabase.beginTransaction();
            for (String id : ids) {
                // A null id matches no row
                if (id == null) {
                    continue;
                }
                // The id is bound as an argument rather than concatenated, and each call removes
                // every row with that book_id.
                writableDatabase.delete("book_favorite", "book_id = ?", new String[]{id});
            }
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
        }
    }

    /**
     * When cloud is true the where clause stays null, which makes SQLite delete every row.
     * Otherwise only rows marked as removed (operate = -1) are deleted.
     */
    public static void clearFavorites(boolean cloud) {
        SQLiteDatabase writableDatabase;
        String whereClause = null;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        writableDatabase.beginTransaction();
        if (!cloud) {
            whereClause = "operate = -1";
        }
        writableDatabase.delete("book_favorite", whereClause, null);
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    public static ArrayList<ComicDetailResult.ComicDetail> getFavorites() {
        ArrayList<ComicDetailResult.ComicDetail> finalResult = new ArrayList<>();
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return finalResult;
        }
        writableDatabase.beginTransaction();
        // Rows without a name have not received their details yet, and rows with operate = -1 are
        // marked removed, so both are hidden. The newest changes come first, with updated_at
        // breaking ties.
        Cursor cursor =  writableDatabase.query("book_favorite", null, "name IS NOT NULL AND operate != -1 ", null, null, null, "recent_date DESC, updated_at DESC");
        if (cursor != null) {
            for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
                ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                result.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
                result.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                result.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                result.status = cursor.getInt(cursor.getColumnIndexOrThrow("episode_status"));
                result.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                result.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
                result.isNew = cursor.getInt(cursor.getColumnIndexOrThrow("is_new"));
                // recent_date is stored in seconds, which fits in an int.
                result.recentDate = cursor.getInt(cursor.getColumnIndexOrThrow("recent_date"));
                // Every entry read from this table gets type 3, the same value insertFavorites
                // writes and getChangesSince reports.
                result.type = 3;
                finalResult.add(result);
            }
            cursor.close();
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        return finalResult;
    }

    /**
     * Adds full entries only for ids that are not stored yet. An existing row, including one
     * marked removed, is left as it is. It returns false only when the database cannot be opened.
     */
    public static boolean insertFavorites( ArrayList<ComicDetailResult.ComicDetail> poList) {
        SQLiteDatabase writableDatabase;
        if (poList != null) {
            try {
                writableDatabase =  dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            writableDatabase.beginTransaction();
            for (ComicDetailResult.ComicDetail comic :  poList) {
                Cursor cursor =  writableDatabase.query("book_favorite", new String[]{"book_id"}, "book_id=" + comic.comicId, null, null, null, null);
                if (cursor != null) {
                    // A count of 0 means the id is new. The row is inserted with operate 0 so that
                    // getFavorites lists it immediately.
                    if (cursor.getCount() == 0) {
                        ContentValues values = new ContentValues(3);
                        values.put("book_id", Integer.valueOf(comic.comicId));
                        values.put("cover", comic.imgUrl);
                        values.put("name", comic.title);
                        values.put("actor", comic.author);
                        values.put("episode_status", Integer.valueOf(comic.status));
                        values.put("episode_count", Integer.valueOf(comic.episodesCount));
                        values.put("recent_date", Long.valueOf(comic.recentDate));
                        values.put("type", Integer.valueOf(3));
                        values.put("operate", Integer.valueOf(0));
                        writableDatabase.insert("book_favorite", null, values);
                    }
                    cursor.close();
                }
            }
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Upserts id and time pairs. An existing row gets the new time and operate 0, which also
     * brings back a row marked removed. A new row is given only these three columns, so its name
     * stays null: getFavorites hides it and getIdsWithoutDetail lists it until
     * updateFavoriteDetails fills it in.
     */
    public static boolean syncFavorites( ArrayList<FavoriteSyncManager.FavoriteEntry> feList) {
        SQLiteDatabase writableDatabase;
        if (feList != null) {
            try {
                writableDatabase =  dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            writableDatabase.beginTransaction();
            for (FavoriteSyncManager.FavoriteEntry favoriteEntry :  feList) {
                Cursor cursor =  writableDatabase.query("book_favorite", new String[]{"book_id"}, "book_id=" + favoriteEntry.id, null, null, null, null);
                if (cursor != null) {
                    ContentValues contentValues = new ContentValues(3);
                    contentValues.put("book_id", Integer.valueOf(favoriteEntry.id));
                    contentValues.put("recent_date", Long.valueOf(favoriteEntry.time));
                    contentValues.put("operate", Integer.valueOf(0));
                    // The detail columns are not in contentValues, so updating an existing row
                    // keeps its cover, name and other details.
                    if (cursor.getCount() > 0) {
                        writableDatabase.update("book_favorite", contentValues, "book_id=" + favoriteEntry.id, null);
                    } else {
                        writableDatabase.insert("book_favorite", null, contentValues);
                    }
                    cursor.close();
                }
            }
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
        }
        return true;
    }

    // Returns "bookId:3:operate:recentDate," for every entry changed after the given time
    public static String getChangesSince(long time) {
        String finalResult = "";
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return finalResult;
        }
        writableDatabase.beginTransaction();
        // The comparison is strict, so a row whose recent_date equals time is not included.
        Cursor cursor =  writableDatabase.query("book_favorite", projection, "recent_date > " + time, null, null, null, "recent_date DESC, updated_at DESC");
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                int i = 0;
                while (true) {
                    if (i >= count) {
                        break;
                    }
                    finalResult = ((finalResult + cursor.getInt(cursor.getColumnIndexOrThrow("book_id")) + ":") + 3 + ":") + cursor.getInt(cursor.getColumnIndexOrThrow("operate")) + ":";
                    finalResult = (finalResult + cursor.getLong(cursor.getColumnIndexOrThrow("recent_date"))) + ",";
                    cursor.moveToNext();
                    i++;
                }
            }
            cursor.close();
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        return finalResult;
    }

    /**
     * Returns the ids of rows still missing details, newest first, each followed by a comma. With
     * number 2 and stored ids 5, 9 and 11 in that order, it returns "5,9,". The value of number is
     * passed to SQL as the LIMIT.
     */
    public static String getIdsWithoutDetail(int number) {
        String finalResult = "";
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return finalResult;
        }
        writableDatabase.beginTransaction();
        Cursor cursor =  writableDatabase.query("book_favorite", new String[]{"book_id"}, "name IS NULL", null, null, null, "recent_date DESC, updated_at DESC", String.valueOf(number));
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                int i = 0;
                while (true) {
                    if (i >= count) {
                        break;
                    }
                    finalResult = finalResult + cursor.getInt(cursor.getColumnIndexOrThrow("book_id")) + ",";
                    cursor.moveToNext();
                    i++;
                }
            }
            cursor.close();
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        return finalResult;
    }

    /**
     * Fills in the detail columns for rows that already exist and skips ids with no row. Setting
     * operate to 0 also brings back an entry marked removed. recent_date is not touched, so
     * filling in details is not reported by getChangesSince.
     */
    public static boolean updateFavoriteDetails(GetFavoriteDetailResult.FavoriteDetail[] fdList) {
        SQLiteDatabase writableDatabase;
        if (fdList != null) {
            try {
                writableDatabase =  dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            writableDatabase.beginTransaction();
            for (GetFavoriteDetailResult.FavoriteDetail favoriteDetail :  fdList) {
                Cursor cursor =  writableDatabase.query("book_favorite", new String[]{"book_id"}, "book_id=" + favoriteDetail.favoriteId, null, null, null, null);
                // Each cursor is closed in both branches before the next id is queried.
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues values = new ContentValues(7);
                    values.put("cover", favoriteDetail.imgUrl);
                    values.put("actor", favoriteDetail.author);
                    values.put("episode_count", Integer.valueOf(favoriteDetail.episodesCount));
                    values.put("episode_status", Integer.valueOf(favoriteDetail.status));
                    values.put("name", favoriteDetail.name);
                    values.put("operate", Integer.valueOf(0));
                    writableDatabase.update("book_favorite", values, "book_id=" + favoriteDetail.favoriteId, null);
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Returns -1 when the database cannot be opened, and otherwise the number of rows deleted. For
     * a single-row URI, UriSelectionBuilder combines the id in the URI with the caller's
     * selection.
     */
    @Override
    public int delete( Uri uri,  String selection,  String[] selectionArgs) {
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                return writableDatabase.delete("book_favorite", selection, selectionArgs);
            case 2:
                return writableDatabase.delete("book_favorite", UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public String getType( Uri uri) {
        // Whole-table URIs get the dir MIME type and single-row URIs get the item type. Any other
        // URI throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.sysato.book_episode_item_green_bg.book_favorite";
            case 2:
                return "vnd.android.cursor.item/vnd.sysato.book_episode_item_green_bg.book_favorite";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public Uri insert( Uri uri,  ContentValues initialValues) {
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        if (uriMatcher.match(uri) != 1) {
            throw new AppException("Failed to insert row into " + uri);
        }
        long rowId = writableDatabase.insert("book_favorite", null, initialValues);
        if (rowId == -1) {
            return null;
        }
        Uri withAppendedId = ContentUris.withAppendedId(BookFavoriteProvider.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(withAppendedId, null);
        return withAppendedId;
    }

    @Override
    public boolean onCreate() {
        // Assigns the shared static helper that the static methods also use. The database file is
        // not opened until the first get*Database call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query( Uri uri,  String[] projection,  String selection,  String[] selectionArgs,  String sortOrder) {
        SQLiteDatabase readableDatabase;
        try {
            readableDatabase =  dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                return readableDatabase.query("book_favorite", projection, selection, selectionArgs, null, null, sortOrder);
            case 2:
                return readableDatabase.query("book_favorite", projection, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Override
    public int update( Uri uri,  ContentValues values,  String selection,  String[] selectionArgs) {
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase =  dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return -1;
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                return writableDatabase.update("book_favorite", values, selection, selectionArgs);
            case 2:
                return writableDatabase.update("book_favorite", values, UriSelectionBuilder.buildIdSelection(uri, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }
}
