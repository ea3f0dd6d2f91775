/*
 * Keeps the user's favorite comics in one local SQLite table and exposes it two ways: static
 * helpers that app code calls directly, and the standard ContentProvider query, insert, update and
 * delete methods routed by URI. Both paths share the static dbHelper, which is only assigned in
 * onCreate, so the helpers depend on the provider having been created first. Each row carries an
 * operate flag, 0 for a kept favorite and -1 for one removed locally. upsertRecords adds bare rows
 * with only an id and time, getUnnamedIds lists rows still lacking a title, updateDetails fills
 * those details in, and getFavorites returns only titled rows not marked -1.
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

import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.GetFavoriteDetailResult;

import app.error2.AppException;
import app.selection.UriSelectionBuilder;

import java.util.ArrayList;

public class ComicFavoriteProvider extends ContentProvider {

    private static final String TAG = ComicLog.buildTag("ComicFavoriteProvider");

    /**
     * Shared by every static helper and every provider method; until onCreate assigns it, the
     * static helpers have no helper to open the database with.
     */
    private static FavoriteDbHelper dbHelper;

    /**
     * Base for the row URIs that insert returns; its authority and path must stay equal to those
     * registered in uriMatcher so that returned URIs match FAVORITE_DETAIL.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.book.fiction.favorite/comic_favorite");

    /**
     * Match codes: FAVORITES is the whole table and FAVORITE_DETAIL is one row addressed by a
     * trailing number.
     */
    private static final int FAVORITES = 1;
    private static final int FAVORITE_DETAIL = 2;

    /**
     * URIs that match neither pattern give NO_MATCH, which the CRUD methods reject by throwing.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.book.fiction.favorite", "comic_favorite", FAVORITES);
        // The '#' wildcard only matches a numeric segment, so comic_favorite/42 gives
        // FAVORITE_DETAIL while comic_favorite/abc matches nothing.
        uriMatcher.addURI("com.book.fiction.favorite", "comic_favorite/#",
                FAVORITE_DETAIL);
    }

    /**
     * The three columns serializeSince reads: comic id, recent date and operate flag.
     */
    public static final String[] PROJECTION = new String[] {
            ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID,
            ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT,
            ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE };

    private interface ColumnFavorites {

        /**
         * The comic id lives in "id", which is separate from the table's _id primary key; row URIs
         * and rowIds refer to _id.
         */
        String COLUMN_NAME_FAVORITE_COMIC_ID = "id"; // 漫画ID

        String COLUMN_NAME_FAVORITE_IMAGE = "cover"; // 封面图 URL

        String COLUMN_NAME_FAVORITE_TITLE = "name"; // 标题

        String COLUMN_NAME_FAVORITE_AUTHOR = "actor"; // 作者

        String COLUMN_NAME_FAVORITE_PAY_STATUS = "pay_status";

        String COLUMN_NAME_FAVORITE_STATUS = "episode_status"; // 作品状态

        String COLUMN_NAME_FAVORITE_IS_LIKE = "is_favorite"; // 是否喜欢

        String COLUMN_NAME_FAVORITE_IS_NEW = "is_new"; // 是否有更新

        String COLUMN_NAME_FAVORITE_RECENT = "recent_date"; // 最新的更新时间

        String COLUMN_NAME_FAVORITE_EPISODE_COUNT = "episode_count"; // 漫画总集数

        String COLUMN_NAME_FAVORITE_UPDATED_AT = "updated_at"; // 更新时间

        String COLUMN_NAME_FAVORITE_OPERATE = "operate"; // 操作标志
    }

    private static class FavoriteDbHelper extends SQLiteOpenHelper {

        private final static String DATABASE_NAME = "comic_favorite.db";

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next database open.
         */
        private final static int DATABASE_VERSION = 6;

        public FavoriteDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Fresh installs get every current column here, including operate and updated_at, so
            // onUpgrade never runs for them.
            db.execSQL("CREATE TABLE comic_favorite ("
                    + "_id INTEGER PRIMARY KEY,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_IMAGE + " TEXT,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_TITLE + " TEXT,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_AUTHOR + " TEXT,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_PAY_STATUS + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_STATUS + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_IS_LIKE + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_IS_NEW + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_EPISODE_COUNT + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_UPDATED_AT + " INTEGER,"
                    + ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE + " INTEGER"
                    + " );");
        }

        /**
         * 判断数据库中是否有字段OPERATE,如果没有，需要添加
         */
        private boolean hasOperateColumn(SQLiteDatabase db) {
            // Starts false, so any failure below reports the column as missing.
            boolean result = false;
            Cursor cursor = null;
            try {
                // Looks up the table's stored CREATE statement in sqlite_master and asks whether
                // its text contains "operate" anywhere; it is a substring match on the whole SQL
                // text, not a check of column names.
                cursor = db.rawQuery(
                        "select * from sqlite_master where name = ? and sql like ?"
                        , new String[] { "comic_favorite", "%" + ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE + "%" });
                // Any returned row means the text matched.
                if (null != cursor && cursor.moveToFirst()) {
                    result = true;
                }
            } catch (Exception e) {
            } finally {
                // Closed in finally so the cursor is released on both the success and the
                // exception path.
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ComicLog.logSilent(TAG, "onUpgrade: oldVersion = " + oldVersion);
            // Each case applies exactly what that old version lacks and then breaks; there is no
            // fall-through from one case into the next except 1 into 2. For example, upgrading
            // from 3 adds updated_at and converts recent_date, then the check below adds operate
            // if the version-3 table lacked it.
            switch (oldVersion) {
                case 1:
                // Versions 1 and 2 lack both operate and updated_at, so both are added with
                // DEFAULT 0 before the unit conversion.
                case 2:
                    // 增加OPERATE字段,标志操作(0 -> 添加, -1 -> 删除)
                    db.execSQL("ALTER TABLE comic_favorite ADD "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE
                            + " INTEGER DEFAULT 0");
                    // 增加最后更新时间
                    db.execSQL("ALTER TABLE comic_favorite ADD "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_UPDATED_AT
                            + " INTEGER DEFAULT 0");
                    // 修复 recent_date 的单位从毫秒到秒
                    db.execSQL("UPDATE comic_favorite SET "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " = "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT
                            + "/1000  WHERE "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " > 100000000000");
                    break;
                case 3:
                    // 增加最后更新时间
                    db.execSQL("ALTER TABLE comic_favorite ADD "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_UPDATED_AT
                            + " INTEGER DEFAULT 0");
                    // 修复 recent_date 的单位从毫秒到秒
                    db.execSQL("UPDATE comic_favorite SET "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " = "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT
                            + "/1000  WHERE " + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " > 100000000000");
                    break;
                // Version 4 already has both columns and only needs the recent_date unit
                // conversion.
                case 4:
                    // 修复 recent_date 的单位从毫秒到秒
                    db.execSQL("UPDATE comic_favorite SET "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " = "
                            + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT
                            + "/1000  WHERE " + ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " > 100000000000");
                    break;
                // Version 5 needs no change in the switch, but it still reaches the operate check
                // below.
                case 5:
                    break;
                // Any other old version returns here and skips the operate check entirely.
                default:
                    return;
            }
            // For versions 1 and 2 the column was just added, so this finds it and no second ALTER
            // runs.
            if (!hasOperateColumn(db)) {
                ComicLog.logSilent(TAG, "onUpgrade: 添加数据库中缺少的OPERATE字段");
                db.execSQL("ALTER TABLE comic_favorite ADD "
                        + ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE
                        + " INTEGER DEFAULT 0");
            }
        }
    }

    /**
     * Hard-deletes every row whose comic id equals one of the given strings; ids are bound as
     * arguments. Null or empty input does nothing, and duplicate ids just delete zero rows the
     * second time.
     */
    public static void deleteByIds(String[] strArray) {
        if (strArray == null || strArray.length == 0) {
            return;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // If the database cannot be opened, it returns silently and the caller is not told.
            return;
        }
        // The whole loop is one transaction, so every delete commits together at endTransaction.
        db.beginTransaction();
        for (String id : strArray) {
            db.delete("comic_favorite",
                    ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + " = ?", new String[] { id });
        }
        // Without this mark, endTransaction rolls all the deletes back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * With clearAll true the null where clause deletes every row; with false only rows marked
     * removed (operate -1) are purged.
     */
    public static void clearFavorites(boolean clearAll) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        String where = null;
        if (!clearAll) {
            where = ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE + " = -1";
        }
        db.delete("comic_favorite", where, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns an empty list if the database cannot be opened or nothing matches.
     */
    public static ArrayList<ComicDetailResult.ComicDetail> getFavorites() {
        ArrayList<ComicDetailResult.ComicDetail> cList = new ArrayList<ComicDetailResult.ComicDetail>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return cList;
        }
        db.beginTransaction();
        // Newest first by recent_date, with ties broken by updated_at.
        String orderBy = ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " DESC"
                + ", " + ColumnFavorites.COLUMN_NAME_FAVORITE_UPDATED_AT + " DESC";
        // The title check hides bare rows that still await details; the operate check hides rows
        // marked removed.
        String where = ColumnFavorites.COLUMN_NAME_FAVORITE_TITLE + " IS NOT NULL";
        where += " AND " + ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE + " != -1 ";

        Cursor cursor = db.query("comic_favorite", null, where, null, null, null,
                orderBy);
        if (cursor != null) {
            ComicDetailResult.ComicDetail info;
            // moveToFirst returns false on an empty cursor, so the loop body never runs and the
            // list stays empty.
            for (boolean hasMoreItem = cursor.moveToFirst(); hasMoreItem; hasMoreItem = cursor
                    .moveToNext()) {
                info = new ComicDetailResult.ComicDetail();
                info.comicId = cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID));
                info.episodesCount = cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_EPISODE_COUNT));
                info.imgUrl = cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_IMAGE));
                info.status = cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_STATUS));
                info.title = cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_TITLE));
                info.author = cursor.getString(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_AUTHOR));
                info.isNew = cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_IS_NEW));
                info.recentDate = cursor.getInt(cursor
                        .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT));
                // Every item built here gets type 1.
                info.type = 1;
                cList.add(info);
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return cList;
    }

    /**
     * Inserts a full row for each comic whose id is not yet stored and leaves existing rows
     * untouched. For example, with [7, 9] and 7 already stored, only 9 is inserted. Null input
     * returns true; a database that cannot be opened returns false.
     */
    public static boolean addMissingDetails(ArrayList<ComicDetailResult.ComicDetail> cList) {
        if (cList == null) {
            return true;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }
        db.beginTransaction();
        for (ComicDetailResult.ComicDetail comic : cList) {
            Cursor cursor = db.query("comic_favorite",
                    new String[] { ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID },
                    ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + "="
                            + comic.comicId, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // The constructor argument is only an initial capacity; the map grows to hold
                    // all eight values.
                    ContentValues values = new ContentValues(3);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID,
                            comic.comicId);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_IMAGE, comic.imgUrl);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_AUTHOR, comic.author);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_EPISODE_COUNT,
                            comic.episodesCount);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_STATUS, comic.status);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_TITLE, comic.title);
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT, Long.valueOf(comic.recentDate));
                    // New rows start as kept favorites.
                    values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE, 0);
                    db.insert("comic_favorite", null, values);
                }
                cursor.close();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * For each entry, an existing row gets its recent_date replaced and operate reset to 0, which
     * also undoes a -1 mark. A missing id gets a bare row with only id, time and operate; with its
     * title null, getFavorites hides it and getUnnamedIds reports it until updateDetails runs.
     */
    public static boolean upsertRecords(ArrayList<FavoriteSyncManager.FavoriteEntry> entries) {
        if (entries == null) {
            return true;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }
        db.beginTransaction();
        for (FavoriteSyncManager.FavoriteEntry entry : entries) {
            Cursor cursor = db.query("comic_favorite",
                    new String[] { ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID },
                    ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + "="
                            + entry.id, null, null, null, null);
            if (cursor != null) {
                ContentValues values = new ContentValues(3);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID, entry.id);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT, Long.valueOf(entry.time));
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE, 0);
                if (cursor.getCount() > 0) {
                    // The update hits every row with this comic id, not just the first.
                    db.update("comic_favorite", values, ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + "="
                            + entry.id, null);
                } else {
                    db.insert("comic_favorite", null, values);
                }

                cursor.close();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Encodes rows with recent_date after since as "id:1:operate:recent," entries, with removed
     * rows included because operate is not filtered. For example, since 200 with rows (12, operate
     * 0, recent 300) and (5, operate -1, recent 250) gives "12:1:0:300,5:1:-1:250,". No rows or a
     * failed open gives an empty string.
     */
    public static String serializeSince(long since) {
        String sFcMap = "";
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return sFcMap;
        }

        db.beginTransaction();
        String where = ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " > " + since;
        String orderBy = ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " DESC"
                + ", " + ColumnFavorites.COLUMN_NAME_FAVORITE_UPDATED_AT + " DESC";

        Cursor cursor = db.query("comic_favorite", PROJECTION, where, null, null, null, orderBy);
        if (cursor != null) {
            int size = cursor.getCount();
            if (size > 0) {
                cursor.moveToFirst();
                // Walks exactly getCount rows, advancing after each append, so entries keep the
                // newest-first order.
                for (int i = 0; i < size; ++i) {
                    sFcMap += cursor.getInt(cursor
                            .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID)) + ":";
                    // The second field is always the literal 1.
                    sFcMap += "1:";
                    sFcMap += cursor.getInt(cursor
                            .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE)) + ":";
                    sFcMap += cursor.getLong(cursor
                            .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT)) + ",";
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return sFcMap;
    }

    /**
     * Returns up to limit comic ids of rows with no title, newest first, each followed by a comma;
     * for example, limit 2 over untitled ids 7, 9 and 4 in that order gives "7,9,". Rows marked
     * removed are not excluded.
     */
    public static String getUnnamedIds(int limit) {
        String sUnnamedIds = "";
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return sUnnamedIds;
        }

        db.beginTransaction();
        String orderBy = ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT + " DESC"
                + ", " + ColumnFavorites.COLUMN_NAME_FAVORITE_UPDATED_AT + " DESC";
        String where = ColumnFavorites.COLUMN_NAME_FAVORITE_TITLE + " IS NULL";
        // The limit is passed as a string because query's LIMIT clause parameter is a string.
        Cursor cursor = db.query("comic_favorite", new String[] { ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID }, where, null, null, null, orderBy, String.valueOf(limit));
        if (cursor != null) {
            int size = cursor.getCount();
            if (size > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < size; ++i) {
                    sUnnamedIds += cursor.getInt(cursor
                                    .getColumnIndexOrThrow(ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID)) + ",";
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return sUnnamedIds;
    }

    /**
     * Fills cover, author, episode count, status and title for rows that already exist and resets
     * operate to 0; unknown favoriteIds are skipped and recent_date is not changed.
     */
    public static boolean updateDetails(
            GetFavoriteDetailResult.FavoriteDetail[] details) {
        if (details == null) {
            return true;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }
        db.beginTransaction();
        for (GetFavoriteDetailResult.FavoriteDetail detail : details) {
            Cursor cursor = db.query("comic_favorite", new String[] { ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID },
                    ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + "="
                            + detail.favoriteId, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues(7);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_IMAGE, detail.imgUrl);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_AUTHOR, detail.author);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_EPISODE_COUNT,
                        detail.episodesCount);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_STATUS, detail.status);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_TITLE, detail.name);
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE, 0);
                db.update("comic_favorite", values, ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + "="
                        + detail.favoriteId, null);

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Soft-deletes: existing rows get operate -1 and recent_date set to now, so they vanish from
     * getFavorites but a later serializeSince with an earlier since still reports them. Rows
     * remain until clearFavorites(false) or deleteByIds; unknown ids are ignored.
     */
    public static boolean markRemoved(ArrayList<Integer> ids) {
        if (ids == null){
            return true;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }
        db.beginTransaction();
        for (Integer id : ids) {
            Cursor cursor = db.query("comic_favorite",
                    new String[] { ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID },
                    ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + "="
                            + id, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                ContentValues values = new ContentValues();
                // Stored in seconds, matching the unit that onUpgrade converts old recent_date
                // values to.
                long recentDate = PrefsHelper.getCurrentTimeSeconds();
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_RECENT, Long.valueOf(recentDate));
                values.put(ColumnFavorites.COLUMN_NAME_FAVORITE_OPERATE, -1);
                db.update("comic_favorite", values, ColumnFavorites.COLUMN_NAME_FAVORITE_COMIC_ID + " = " + id, null);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // -1 here means the database could not be opened, not a row count.
            return -1;
        }
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case FAVORITES:
                // A null selection deletes every row in the table.
                count = db.delete("comic_favorite", selection, selectionArgs);
                break;

            case FAVORITE_DETAIL:
                // The URI and the caller's selection go to UriSelectionBuilder.buildIdSelection,
                // and its result is used as the where clause.
                selection = UriSelectionBuilder.buildIdSelection(uri, selection);
                count = db.delete("comic_favorite", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs report a dir MIME type and single-row URIs an item type.
        switch (uriMatcher.match(uri)) {
            case FAVORITES:
                return "vnd.android.cursor.dir/vnd.sysato.comic.comic_favorite";
            case FAVORITE_DETAIL:
                return "vnd.android.cursor.item/vnd.sysato.comic.comic_favorite";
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
        // Only the collection URI accepts inserts. When db.insert fails it returns -1, and null
        // is returned.
        if (uriMatcher.match(uri) == FAVORITES) {
            long rowId = db.insert("comic_favorite", null, values);
            if (rowId == -1) {
                return null;
            }
            Uri comicUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            // Only insert notifies observers, and the notification goes to the new row's URI.
            getContext().getContentResolver().notifyChange(comicUri, null);
            return comicUri;
        } else {
            // Unlike the other methods, an unsupported URI here throws AppException rather than
            // IllegalArgumentException.
            throw new AppException("Failed to insert row into " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened, created or upgraded on the first
        // get*Database call.
        dbHelper = new FavoriteDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            // Callers must expect null when the database cannot be opened.
            return null;
        }
        Cursor c = null;
        switch (uriMatcher.match(uri)) {
            case FAVORITES:
                c = db.query("comic_favorite", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case FAVORITE_DETAIL:
                selection = UriSelectionBuilder.buildIdSelection(uri, selection);
                c = db.query("comic_favorite", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        // The cursor is returned open, and the caller must close it.
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // As in delete, -1 signals that the database could not be opened.
            return -1;
        }
        switch (uriMatcher.match(uri)) {
            case FAVORITES:
                count = db.update("comic_favorite", values, selection, selectionArgs);
                break;
            case FAVORITE_DETAIL:
                // Same single-row routing as delete, so the URI's id narrows whatever selection
                // the caller passed.
                selection = UriSelectionBuilder.buildIdSelection(uri, selection);
                count = db.update("comic_favorite", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return count;
    }
}
