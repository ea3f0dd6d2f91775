/*
 * Stores video favorites and watch history in a local SQLite database and exposes the same tables
 * through an Android content provider. One static DatabaseHelper is shared by the provider
 * instance and by the static helpers. For that reason init or the provider's onCreate must run
 * before any static method, which otherwise dereferences a null dbHelper. Favorites live in
 * tableNames[0] and are soft-deleted with operate -1 and a fresh seconds time_stamp, while history
 * lives in tableNames[1] and is soft-deleted with history_status -1 and a millisecond
 * last_play_date, so the since-timestamp readers pick up deletions for sync. Most static helpers
 * open the writable database, return an empty or default value if it cannot be opened, and do
 * their work inside one transaction.
 */
package com.sysato.comic.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.book.fiction.R;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.GetFavoriteDetailResult;
import com.sysato.comic.models.UploadCloudHistory;

import app.context.SdkApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoDataProvider extends ContentProvider {
    /**
     * These content URIs share one authority; the matcher in the static block maps their path
     * segments to codes 0 to 3.
     */
    public static final Uri videoCloudUri = Uri.parse("content://com.book.fiction.videodataprovider/video_cloud");
    public static final Uri playRecordUri = Uri.parse("content://com.book.fiction.videodataprovider/play_record");
    private static final Uri playedEpisodeUri = Uri.parse("content://com.book.fiction.videodataprovider/played_episode");
    private static final Uri everyPlayedEpisodeUri = Uri.parse("content://com.book.fiction.videodataprovider/every_played_episode");
    /**
     * Indexed by matcher code, so its order must match the codes registered in the static block;
     * insert uses it to build the change-notification URI.
     */
    private static final Uri[] contentUris = {videoCloudUri, playRecordUri, playedEpisodeUri, everyPlayedEpisodeUri};
    /**
     * Matcher codes and the static type arguments index this array directly, so code 0 (path
     * video_cloud) resolves to table video_info and code 1 (path play_record) to table
     * video_cloud. DatabaseHelper.onCreate creates tables only for indexes 0 to 3, and each
     * type-taking entry point rejects indexes outside that range.
     */
    private static final String[] tableNames = {"video_info", "video_cloud", "play_record", "every_play_record", "video_download", "played_episode"};
    /**
     * -1 is the no-match code, so match returns -1 for unregistered URIs and the range checks turn
     * that into IllegalArgumentException.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);

    /**
     * Projection used by getSyncSummary, which needs only these three favorite columns.
     */
    public static final String[] historyColumns = {"id", "time_stamp", "operate"};

    /**
     * Shared by all provider instances and static callers; it is set only while null, by init or
     * by onCreate.
     */
    private static DatabaseHelper dbHelper;

    static {
        // The codes registered here become the indexes into tableNames and contentUris in the
        // provider methods.
        uriMatcher.addURI("com.book.fiction.videodataprovider", "video_cloud", 0);
        uriMatcher.addURI("com.book.fiction.videodataprovider", "play_record", 1);
        uriMatcher.addURI("com.book.fiction.videodataprovider", "played_episode", 2);
        uriMatcher.addURI("com.book.fiction.videodataprovider", "every_played_episode", 3);
    }

    /**
     * 获取没有详细信息的收藏ID字符串列表
     */
    public static String getUnfilledIds(int size) {
        // Returns ids of favorite rows whose title is still NULL, joined with a trailing comma:
        // ids 5 and 9 give "5,9,". An empty string means no such rows or a database that could not
        // be opened. Rows inserted by saveFavorites carry no title, so this is how they are found
        // for saveFavoriteDetails to fill.
        String unfilledIds = "";
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return unfilledIds;
        }
        db.beginTransaction();
        // Newest time_stamp first, with updated_at breaking ties; the limit is passed as a string,
        // so size 0 becomes LIMIT 0 and yields no rows.
        Cursor cursor = db.query(tableNames[0], new String[]{"id"},
                "title IS NULL", null, null, null, "time_stamp DESC, updated_at DESC",
                String.valueOf(size));
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    unfilledIds += cursor.getInt(cursor.getColumnIndexOrThrow("id")) + ",";
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return unfilledIds;
    }

    /**
     * 将收藏ID列表标记为已删除
     */
    public static boolean markFavoritesDeleted(ArrayList<Integer> ids) {
        // A null list still returns true; false is returned only when the database cannot be
        // opened. Ids with no matching row are skipped, not inserted.
        if (ids != null) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            db.beginTransaction();
            for (Integer comicId : ids) {
                Cursor cursor = db.query(tableNames[0], new String[]{"id"},
                        "id=" + comicId, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    // Soft delete: the row stays so getSyncSummary can report it by its new
                    // seconds time_stamp, while operate -1 hides it from getFavorites and lets
                    // deleteFavorites(false) purge it later.
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
                    initialValues.put("operate", -1);
                    String where = "id = " + comicId;
                    db.update(tableNames[0], initialValues, where, null);
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * 收藏变更记录字符串（id:类型:操作:时间戳,）
     */
    public static String getSyncSummary(long newStamp) {
        SQLiteDatabase db;
        // The empty string is returned both when nothing changed and when the database cannot be
        // opened.
        String summary = "";
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return summary;
        }
        db.beginTransaction();

        summary = "";
        // Strictly greater than, so a row stamped exactly newStamp is not reported again; rows of
        // any operate value, including -1 deletions and rows with no title yet, are included.
        String where = "time_stamp > " + newStamp;
        Cursor cursor = db.query(tableNames[0], historyColumns, where, null, null, null,
                "time_stamp DESC, updated_at DESC");
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    // Each row becomes id:2:operate:time_stamp followed by a comma, where 2 is the
                    // same type value the readers set on ComicDetail; id 7 deleted at stamp 500
                    // gives "7:2:-1:500,".
                    summary += cursor.getInt(cursor.getColumnIndexOrThrow("id")) + ":";
                    summary += "2:";
                    summary += cursor.getInt(cursor.getColumnIndexOrThrow("operate")) + ":";
                    summary += cursor.getLong(cursor.getColumnIndexOrThrow("time_stamp")) + ",";
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return summary;
    }

    /**
     * 清空观看历史
     */
    public static void clearPlayRecords() {

        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();

        // Hard-deletes every history row, unlike markHistoryDeleted, so nothing is left for
        // getCloudHistorySince to report.
        db.delete(tableNames[1], null, null);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 将指定 comicId 的观看历史状态设为已删除，并更新 last_play_date
     */
    public static void markHistoryDeleted(ArrayList<Integer> comicIds) {
        // Null or empty input does nothing, and comic ids without a history row are skipped.
        if (comicIds != null && comicIds.size() > 0) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            db.beginTransaction();
            int size = comicIds.size();
            for (int i = 0; i < size; i++) {
                int comicId = comicIds.get(i);
                Cursor cursor = db.query(tableNames[1], new String[]{"comic_id"},
                        "comic_id=" + comicId, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    // Soft delete: history_status -1 hides the row from getPlayHistory and
                    // getPlayRecord, and stamping last_play_date with the current milliseconds
                    // makes getCloudHistorySince and countRecordsSince return it as a change.
                    values.put("history_status", -1);
                    values.put("last_play_date", System.currentTimeMillis());
                    db.update(tableNames[1], values, "comic_id=" + comicId, null);
                }
                if (cursor != null) cursor.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * 读取收藏
     */
    public static ArrayList<ComicDetailResult.ComicDetail> getFavorites() {
        ArrayList<ComicDetailResult.ComicDetail> fs = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return fs;
        }
        db.beginTransaction();
        // A SQL comparison with NULL is not true, so rows with a NULL operate are left out along
        // with soft-deleted ones, as are rows whose title saveFavoriteDetails has not filled yet.
        Cursor cursor = db.query(tableNames[0], null, "title IS NOT NULL AND operate != -1 ",
                null, null, null, "time_stamp DESC, updated_at DESC");
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ComicDetailResult.ComicDetail favorite = new ComicDetailResult.ComicDetail();
                    favorite.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    favorite.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_num"));
                    favorite.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                    favorite.status = cursor.getInt(cursor.getColumnIndexOrThrow("episode_status"));
                    favorite.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    favorite.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                    favorite.isNew = cursor.getInt(cursor.getColumnIndexOrThrow("has_new"));
                    // time_stamp is read with getInt, unlike the long millisecond last_play_date
                    // used for history.
                    favorite.recentDate = cursor.getInt(cursor.getColumnIndexOrThrow("time_stamp"));
                    // Type 2 tags these as video entries; the same value appears in getSyncSummary
                    // and the history readers.
                    favorite.type = 2;
                    fs.add(favorite);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return fs;
    }

    /**
     * 删除对应 ids 的收藏记录
     */
    public static void deleteFavoritesByIds(final String[] ids) {
        // Each id is bound as a selection argument and matched against the id column; a repeated
        // id simply deletes nothing the second time.
        if (ids != null && ids.length != 0) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            db.beginTransaction();
            for (String id : ids) {
                String where = "id = ?";
                db.delete(tableNames[0], where, new String[]{id});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * 清空收藏记录
     *
     * @param all true:包括操作状态为新增的
     */
    public static void deleteFavorites(boolean all) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        // With all false, only rows already soft-deleted by markFavoritesDeleted are removed; with
        // all true the null clause empties the whole table.
        String where = all ? null : "operate = -1";
        db.delete(tableNames[0], where, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 删除对应 ids 的观看历史
     */
    public static void deleteHistoryByComicIds(ArrayList<Integer> comicIds) {
        // Hard-deletes every history row for each comic id; null or empty input does nothing.
        if (comicIds != null && comicIds.size() > 0) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getReadableDatabase();
            } catch (SQLiteException e) {
                return;
            }
            db.beginTransaction();
            int size = comicIds.size();
            for (int i = 0; i < size; i++) {
                int comicId = comicIds.get(i);
                db.delete(tableNames[1], "comic_id=" + comicId, null);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * 读取观看历史
     */
    public static ArrayList<ComicDetailResult.ComicDetail> getPlayHistory() {
        ArrayList<ComicDetailResult.ComicDetail> cds = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return cds;
        }
        db.beginTransaction();
        // Rows whose history_status is -1 or NULL are excluded; most recently played comes first.
        Cursor cursor = db.query(tableNames[1], null, "history_status != -1 ",
                null, null, null, "last_play_date DESC");
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ComicDetailResult.ComicDetail cartoon = new ComicDetailResult.ComicDetail();
                    cartoon.comicId = cursor.getInt(cursor.getColumnIndex("comic_id"));
                    // For rows inserted by saveCloudHistory, both video_episode_id and
                    // episode_index hold the one-based cloud episodeIndex minus one.
                    cartoon.lastEpisode = cursor.getInt(cursor.getColumnIndex("video_episode_id"));
                    cartoon.status = cursor.getInt(cursor.getColumnIndexOrThrow("episode_status"));
                    cartoon.episodesCount = cursor.getInt(cursor.getColumnIndex("video_episode_count"));
                    cartoon.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                    cartoon.videoId = cursor.getInt(cursor.getColumnIndex("video_id"));
                    cartoon.imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                    cartoon.title = cursor.getString(cursor.getColumnIndex("title"));
                    cartoon.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndex("episode_index"));
                    cartoon.episodeTitle = cursor.getString(cursor.getColumnIndex("episode_title"));
                    cartoon.totalPosition = cursor.getInt(cursor.getColumnIndex("last_position"));
                    cartoon.urlIndex = cursor.getInt(cursor.getColumnIndex("last_path_index"));
                    cartoon.urlPosition = cursor.getInt(cursor.getColumnIndex("last_sub_position"));
                    // last_play_date holds milliseconds, as markHistoryDeleted writes it, so it is
                    // read as a long.
                    cartoon.recentDate = cursor.getLong(cursor.getColumnIndex("last_play_date"));
                    cartoon.type = 2;
                    cds.add(cartoon);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return cds;
    }

    /**
     * Returns null if the database cannot be opened, otherwise a possibly empty list, so callers
     * must check for null. Unlike getPlayHistory, rows with history_status -1 are included, so a
     * deletion made by markHistoryDeleted is uploaded with its status.
     */
    public static ArrayList<UploadCloudHistory> getCloudHistorySince(long newTimeStamp, int size) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        db.beginTransaction();
        // The stamp is bound as an argument and compared strictly greater; a size of 0 or less
        // passes a null limit and returns every matching row.
        Cursor cursor = db.query(tableNames[1], null, "last_play_date > ?", new String[]{String.valueOf(newTimeStamp)},
                null, null, "last_play_date DESC", size > 0 ? String.valueOf(size) : null);
        ArrayList<UploadCloudHistory> historys = new ArrayList<>();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    final UploadCloudHistory.VideoHistory historyItem = new UploadCloudHistory.VideoHistory();
                    historyItem.type = 2;
                    historyItem.cartoonId = cursor.getInt(cursor.getColumnIndexOrThrow("comic_id"));
                    historyItem.episodeCount = cursor.getInt(cursor.getColumnIndexOrThrow("video_episode_count"));
                    historyItem.episodeId = cursor.getInt(cursor.getColumnIndexOrThrow("episode_id"));
                    // Stored episode_index is zero-based and the upload is one-based: stored 0
                    // goes out as 1, and saveCloudHistory subtracts the 1 again on the way in.
                    historyItem.episodeIndex = cursor.getInt(cursor.getColumnIndexOrThrow("episode_index")) + 1;
                    historyItem.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                    historyItem.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                    historyItem.name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    historyItem.status = cursor.getInt(cursor.getColumnIndexOrThrow("episode_status"));
                    historyItem.operatingTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_play_date"));
                    historyItem.historyStatus = cursor.getInt(cursor.getColumnIndexOrThrow("history_status"));

                    historyItem.position = cursor.getLong(cursor.getColumnIndexOrThrow("last_position"));
                    historyItem.pathIndex = cursor.getLong(cursor.getColumnIndexOrThrow("last_path_index"));
                    historyItem.pathPosition = cursor.getLong(cursor.getColumnIndexOrThrow("last_sub_position"));
                    // Each VideoHistory is wrapped in an UploadCloudHistory; saveCloudHistory
                    // unwraps it with toVideoHistory.
                    UploadCloudHistory history = new UploadCloudHistory(historyItem);
                    historys.add(history);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return historys;
    }

    /**
     * 读取指定 comicId 的观看历史
     */
    public static ComicDetailResult.ComicDetail getPlayRecord(int comicId) {
        ComicDetailResult.ComicDetail cartoon = null;
        SQLiteDatabase db;
        // comicId is an int concatenated into the clause, and soft-deleted records are excluded.
        String where = "comic_id = " + comicId + " AND history_status != -1 ";
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return cartoon;
        }
        db.beginTransaction();
        Cursor cursor = db.query(tableNames[1], null, where, null, null, null, "last_play_date DESC");
        if (cursor != null) {
            // Only the newest matching row is read; null is returned when none exists or the
            // database cannot be opened.
            if (cursor.moveToFirst()) {
                cartoon = new ComicDetailResult.ComicDetail();
                cartoon.comicId = cursor.getInt(cursor.getColumnIndex("comic_id"));
                cartoon.lastEpisode = cursor.getInt(cursor.getColumnIndex("video_episode_id"));
                cartoon.status = cursor.getInt(cursor.getColumnIndexOrThrow("episode_status"));
                cartoon.episodesCount = cursor.getInt(cursor.getColumnIndex("video_episode_count"));
                cartoon.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                cartoon.videoId = cursor.getInt(cursor.getColumnIndex("video_id"));
                cartoon.imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                cartoon.title = cursor.getString(cursor.getColumnIndex("title"));
                cartoon.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndex("episode_index"));
                cartoon.episodeTitle = cursor.getString(cursor.getColumnIndex("episode_title"));
                cartoon.totalPosition = cursor.getInt(cursor.getColumnIndex("last_position"));
                cartoon.urlIndex = cursor.getInt(cursor.getColumnIndex("last_path_index"));
                cartoon.urlPosition = cursor.getInt(cursor.getColumnIndex("last_sub_position"));
                cartoon.recentDate = cursor.getLong(cursor.getColumnIndex("last_play_date"));
                cartoon.type = 2;
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return cartoon;
    }

    /**
     * 判断 newTimeStamp之后观看历史的数量
     *
     * @param newTimeStamp 时间戳（毫秒）
     */
    public static int countRecordsSince(long newTimeStamp) {
        SQLiteDatabase db;
        int count = 0;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return count;
        }

        db.beginTransaction();
        // Counts every row played after the stamp, soft-deleted ones included, the same rows
        // getCloudHistorySince returns with no limit; the sort order does not change the count.
        Cursor cursor = db.query(tableNames[1], null, "last_play_date > ?", new String[]{String.valueOf(newTimeStamp)},
                null, null, "last_play_date DESC");
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * 更新没有详细信息的收藏列表中详细信息
     */
    public static boolean saveFavoriteDetails(GetFavoriteDetailResult.FavoriteDetail[] cds) {
        // Null input returns true without work, and details whose favoriteId has no local row are
        // dropped.
        if (cds != null) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            db.beginTransaction();
            for (GetFavoriteDetailResult.FavoriteDetail cd : cds) {
                Cursor cursor = db.query(tableNames[0], new String[]{"id"},
                        "id=" + cd.favoriteId, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues initialValues = new ContentValues(7);
                    initialValues.put("image_url", cd.imgUrl);
                    initialValues.put("title", cd.name);
                    initialValues.put("author", cd.author);
                    initialValues.put("episode_num", cd.episodesCount);
                    initialValues.put("episode_status", cd.status);
                    // operate is reset to 0, so a row soft-deleted by markFavoritesDeleted can
                    // appear again in getFavorites once its details arrive with a title.
                    initialValues.put("operate", 0);
                    db.update(tableNames[0], initialValues, "id=" + cd.favoriteId, null);
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * 保存收藏记录
     */
    public static boolean saveFavorites(ArrayList<FavoriteSyncManager.FavoriteEntry> cloudFs) {
        // Upserts each cloud entry by id with operate 0 and the cloud time_stamp, leaving title
        // and the other detail columns untouched; new rows therefore have a NULL title until
        // getUnfilledIds finds them and saveFavoriteDetails fills them.
        if (cloudFs != null) {
            SQLiteDatabase db;
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                return false;
            }
            db.beginTransaction();
            Iterator<FavoriteSyncManager.FavoriteEntry> iterator = cloudFs.iterator();
            while (iterator.hasNext()) {
                FavoriteSyncManager.FavoriteEntry cloudF = iterator.next();
                Cursor cursor = db.query(tableNames[0], new String[]{"id"},
                        "id=" + cloudF.id, null, null, null, null);
                if (cursor != null) {
                    ContentValues initialValues = new ContentValues(3);
                    initialValues.put("id", cloudF.id);
                    initialValues.put("operate", 0);
                    initialValues.put("time_stamp", cloudF.time);
                    // The lookup runs inside the same transaction, so a repeated id later in the
                    // list finds the row inserted earlier and updates it, and the last entry's
                    // time wins.
                    if (cursor.getCount() > 0) {
                        db.update(tableNames[0], initialValues, "id=" + cloudF.id, null);
                    } else {
                        db.insert(tableNames[0], null, initialValues);
                    }
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * 批量保存观看历史
     */
    public static void saveCloudHistory(ArrayList<UploadCloudHistory> cloudFs) {
        // Null input does nothing.
        if (cloudFs == null) return;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        db.beginTransaction();
        Iterator<UploadCloudHistory> iterator = cloudFs.iterator();
        while (iterator.hasNext()) {
            UploadCloudHistory cloudF = iterator.next();
            UploadCloudHistory.VideoHistory historyItem = cloudF.toVideoHistory();
            Cursor cursor = db.query(tableNames[1], new String[]{"comic_id"}, "comic_id=" + historyItem.cartoonId, null, null, null, null);
            if (cursor != null) {
                // Insert-only: a comic that already has a local history row keeps it unchanged,
                // even a soft-deleted one. Within one batch the first entry for a comic id wins,
                // because later lookups see the row just inserted.
                if (cursor.getCount() <= 0) {
                    ContentValues localValues = new ContentValues();
                    localValues.put("comic_id", historyItem.cartoonId);
                    // The cloud episodeIndex is one-based; both episode columns store it minus
                    // one, so cloud index 3 is stored as 2, and getCloudHistorySince adds the 1
                    // back.
                    localValues.put("video_episode_id", historyItem.episodeIndex - 1);
                    localValues.put("video_episode_count", historyItem.episodeCount);
                    localValues.put("image_url", historyItem.imageUrl);
                    localValues.put("title", historyItem.name);
                    localValues.put("author", historyItem.author);
                    localValues.put("episode_index", historyItem.episodeIndex - 1);
                    // Formats R.string.video_episode through the SdkApplication instance with the
                    // one-based index, so the episode stored as 2 is labelled with 3.
                    localValues.put("episode_title", SdkApplication.getInstance().getString(R.string.video_episode, String.valueOf(historyItem.episodeIndex))); // 标题，此处只有索引
                    localValues.put("last_position", historyItem.position);
                    localValues.put("last_path_index", historyItem.pathIndex);
                    localValues.put("last_sub_position", historyItem.pathPosition);
                    localValues.put("last_play_date", historyItem.operatingTime);
                    localValues.put("episode_status", historyItem.status);
                    // is_video is set to 2 for every row built from a cloud record.
                    localValues.put("is_video", 2);
                    localValues.put("history_status", historyItem.historyStatus);
                    localValues.put("episode_id", historyItem.episodeId);

                    db.insert(tableNames[1], null, localValues);
                }
                cursor.close();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Creates and migrates videodata.db; tables are created only for tableNames indexes 0 to 3.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context) {
            // onUpgrade runs from the stored version up to this number, so any new version number
            // needs a matching case there.
            super(context, "videodata.db", null, 18);
        }

        /**
         * tableNames[0]：视频详情
         * tableNames[1]：观看历史
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the full current schema here, including the columns older
            // databases receive through onUpgrade, and in that case onUpgrade is not called.
            db.execSQL("CREATE TABLE " + tableNames[0] + " (_id INTEGER PRIMARY KEY,id INTEGER,video_id INTEGER,image_url TEXT,title TEXT,author TEXT,has_new INTEGER,is_video INTEGER,episode_num INTEGER,episode_status INTEGER,time_stamp INTEGER,updated_at INTEGER,operate INTEGER);");
            db.execSQL("CREATE TABLE " + tableNames[1] + " (_id INTEGER PRIMARY KEY,comic_id INTEGER,video_episode_id INTEGER,video_episode_count INTEGER,video_id INTEGER,image_url TEXT,title TEXT,author TEXT,is_video INTEGER,episode_index INTEGER,episode_title TEXT,source_type TEXT,source_image TEXT,episode_status INTEGER,last_position INTEGER,last_path_index INTEGER,last_sub_position INTEGER,last_play_date INTEGER,episode_id INTEGER,history_status INTEGER);");
            db.execSQL("CREATE TABLE " + tableNames[2] + " (_id INTEGER PRIMARY KEY,video_id INTEGER,episode INTEGER);");
            db.execSQL("CREATE TABLE " + tableNames[3] + " (_id INTEGER PRIMARY KEY,video_id INTEGER,episode INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // Cases have no break until 17, so an old version runs every later step in order:
            // oldVer 15 adds updated_at, converts millisecond time_stamps to seconds, then adds
            // the two history columns. An oldVer below 13 matches no case and changes nothing.
            switch (oldVer) {
                case 13:
                    db.execSQL("CREATE TABLE " + tableNames[3] + " (_id INTEGER PRIMARY KEY,video_id INTEGER,episode INTEGER);");
                case 14:
                    db.execSQL("ALTER TABLE " + tableNames[0] + " ADD operate INTEGER DEFAULT 0");
                case 15:
                    db.execSQL("ALTER TABLE " + tableNames[0] + " ADD updated_at INTEGER DEFAULT 0");
                // Only values above 100000000000 are treated as milliseconds and integer-divided
                // by 1000; smaller values are left as they are, so rows already in seconds stay
                // correct.
                case 16:
                    // 将之前存在毫秒级时间戳修改为秒级
                    db.execSQL("UPDATE " + tableNames[0] + " SET time_stamp = time_stamp/1000  WHERE time_stamp > 100000000000");
                case 17:
                    // 观看历史表增加 episode_id
                    db.execSQL("ALTER TABLE " + tableNames[1] + " ADD episode_id INTEGER DEFAULT 0");
                    // 观看历史表增加 history_status
                    db.execSQL("ALTER TABLE " + tableNames[1] + " ADD history_status INTEGER DEFAULT 0");
                    break;
            }
        }
    }

    /**
     * Creates the shared helper on the first call; later calls, and calls made after the
     * provider's onCreate, keep the existing helper and ignore the new context.
     */
    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
    }

    /**
     * A static insert with no transaction and no change notification, unlike the provider's
     * insert; type is a tableNames index from 0 to 3. The nullColumnHack "_id" lets empty values
     * still insert a row, and a -1 row id becomes an SQLException.
     */
    public static long insertRow(int type, ContentValues initialValues) {
        if (type < 0 || type >= 4)
            throw new IllegalArgumentException("Unknown type:" + type);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(tableNames[type], "_id", initialValues);
        if (rowId < 0L) {
            throw new SQLException("Failed to insert row into " + type);
        }
        return rowId;
    }

    /**
     * Returns the number of rows changed; where and whereArgs pass through unchanged, and a null
     * where updates every row of the table.
     */
    public static int updateTable(int type, ContentValues values, String where, String[] whereArgs) {
        if (type < 0 || type >= 4) {
            throw new IllegalArgumentException("Unknown type:" + type);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(tableNames[type], values, where, whereArgs);
    }

    /**
     * Returns an open cursor that the caller owns and must close; no group-by or having clause is
     * applied.
     */
    public static Cursor queryTable(int type, String[] columns, String where, String[] whereArgs, String order) {
        if (type < 0 || type >= 4) {
            throw new IllegalArgumentException("Unknown type:" + type);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(tableNames[type], columns, where, whereArgs, null, null, order);
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
        // The selection is passed straight to SQLite, and unlike insert no change notification is
        // sent.
        int type = uriMatcher.match(uri);
        if (type < 0 || type >= 4) {
            throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableNames[type], where, whereArgs);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Each registered code maps to a directory MIME type; unknown URIs throw rather than
        // returning null.
        int type = uriMatcher.match(uri);
        switch (type) {
            case 0:
                return "vnd.android.cursor.dir/vnd.comic.video.favorite";
            case 1:
                return "vnd.android.cursor.dir/vnd.comic.video.play_record";
            case 2:
                return "vnd.android.cursor.dir/vnd.sysato.kankan.played_episode";
            case 3:
                return "vnd.android.cursor.dir/vnd.sysato.kankan.every_played_episode";
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int type = uriMatcher.match(uri);
        if (type < 0 || type >= 4) {
            throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // "_id" as nullColumnHack allows inserting empty values.
        long rowId = db.insert(tableNames[type], "_id", initialValues);
        if (rowId < 0L) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // The returned and notified URI is contentUris[type] with the row id appended, so row 5
        // inserted through the video_cloud URI yields that URI plus /5.
        Uri rowUri = ContentUris.withAppendedId(contentUris[type], rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public boolean onCreate() {
        // Shares the static helper, so provider calls and static helpers use the same database;
        // returning true reports a successful start.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(getContext());
        }
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Selection and sortOrder pass through as given, and the caller must close the returned
        // cursor.
        int type = uriMatcher.match(uri);
        if (type < 0 || type >= 4) {
            throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(tableNames[type], columns, selection, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        // Like delete, updates send no change notification.
        int type = uriMatcher.match(uri);
        if (type < 0 || type >= 4) {
            throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(tableNames[type], values, selection, selectionArgs);
    }

}
