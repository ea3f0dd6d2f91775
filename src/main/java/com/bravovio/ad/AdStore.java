/*
 * Records ad requests, shows, clicks and usage events in a SQLite database per key, and syncs them
 * with the ad server along with device info. ensureStore opens the database for a key (null means
 * the default one) and restores the last saved sites config from preferences. It then calls
 * fetchRemoteConfig. Building that upload marks up to 100 oldest rows per table as uploaded. A
 * valid sites reply deletes those rows and stores the new config, while any other reply resets
 * every row to not uploaded so it is sent again. Every database method does nothing until the
 * store for its key exists; the remaining methods send one-off requests for video ad config,
 * native ads and the IP entrance page.
 */
package com.bravovio.ad;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bravovio.ad.media.AdMediaCache;
import com.bravovio.ad.modules.ApiIpEntranceResult;
import com.bravovio.ad.modules.ApiNativeAdsResult;
import com.bravovio.ad.modules.ApiSitesLoadAdConfigInVideoResult;
import com.bravovio.ad.modules.ApiSitesResult;
import com.bravovio.ad.modules.ApiVideoFiles;
import com.bravovio.util.BodyEncoder;
import com.bravovio.util.ParamsBuilder;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdStore {
    private static final String TAG = AdLogger.tagFor(AdStore.class);

    /**
     * Databases for named keys, created by initKeyedStore and read by getHelper; null until the
     * first keyed store is set up, which getHelper treats as no store.
     */
    private static HashMap<String, AdDatabaseHelper> helpersByKey;

    /**
     * Database for the null key, opened as tcad.db by initDefaultStore; until then every
     * default-key write is silently dropped.
     */
    private static AdDatabaseHelper defaultHelper;

    /**
     * Owns the four event tables, each with created_at in epoch seconds and an uploaded flag that
     * is 0 on insert and 1 once taken into an upload payload.
     */
    private static class AdDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this makes SQLite call onUpgrade with the stored version; the switch there
         * handles only old versions 1 to 3, so a new version needs its own case.
         */
        public static final int VERSION = 4;

        AdDatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per ad request, with success stored as 1 or 0.
            db.execSQL("CREATE TABLE ad_request (_id INTEGER PRIMARY KEY," +
                    "vendor TEXT," +
                    "type INTEGER," +
                    "position TEXT," +
                    "success INTEGER," +
                    "created_at INTEGER," +
                    "uploaded INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE ad_show (_id INTEGER PRIMARY KEY," +
                    "vendor TEXT," +
                    "type INTEGER," +
                    "position TEXT," +
                    "item_id INTEGER," +
                    "created_at INTEGER," +
                    "uploaded INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE ad_click (_id INTEGER PRIMARY KEY," +
                    "vendor TEXT," +
                    "type INTEGER," +
                    "position TEXT," +
                    "item_id INTEGER," +
                    "created_at INTEGER," +
                    "uploaded INTEGER" +
                    ");");

            // Usage rows; is_pre holds 1 or 0 and is sent as a JSON boolean.
            db.execSQL("CREATE TABLE ad_used (_id INTEGER PRIMARY KEY," +
                    "type INTEGER," +
                    "is_pre INTEGER," +
                    "position TEXT," +
                    "state INTEGER," +
                    "created_at INTEGER," +
                    "uploaded INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Versions 1 and 2 share one path. A database at version 2 loses all its event rows
            // and gets the tables fresh, while one at version 3 keeps its rows and only gains
            // ad_used.
            switch (oldVersion) {
                case 1:
                case 2:
                    // 直接删掉原本的表并重建
                    execSafely(db, "DROP TABLE ad_request;");
                    execSafely(db, "DROP TABLE ad_show;");
                    execSafely(db, "DROP TABLE ad_click;");
                    // onCreate creates all four tables, including ad_used.
                    onCreate(db);
                    break;
                case 3:
                    // 添加 ad_used 表
                    db.execSQL("CREATE TABLE ad_used (_id INTEGER PRIMARY KEY," +
                            "type INTEGER," +
                            "is_pre INTEGER," +
                            "position TEXT," +
                            "state INTEGER," +
                            "created_at INTEGER," +
                            "uploaded INTEGER" +
                            ");");
                    break;
            }
        }
    }

    /**
     * True once the store for this key exists, using the same null-means-default rule as
     * getHelper.
     */
    private static boolean hasHelper(String key) {
        AdDatabaseHelper helper = getHelper(key);
        return helper != null;
    }

    /**
     * Sets uploaded back to 0 on every row of all four tables, so rows taken into a failed upload
     * go out again with the next one; does nothing if the key has no store.
     */
    public static void markAllUnuploaded(String key) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        // ad_request
        ContentValues values = new ContentValues(1);
        values.put("uploaded", 0);
        db.update("ad_request", values, null, null);

        // ad_show
        values = new ContentValues(1);
        values.put("uploaded", 0);
        db.update("ad_show", values, null, null);

        // ad_click
        values = new ContentValues(1);
        values.put("uploaded", 0);
        db.update("ad_click", values, null, null);

        // ad_used
        values = new ContentValues(1);
        values.put("uploaded", 0);
        db.update("ad_used", values, null, null);
    }

    /**
     * Removes only rows flagged 1 by the take*Json methods, that is the ones carried by the upload
     * whose reply succeeded; rows inserted after the payload was built still hold 0 and are kept.
     */
    public static void deleteUploaded(String key) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        final SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("ad_request", "uploaded=1", null);
        db.delete("ad_show", "uploaded=1", null);
        db.delete("ad_click", "uploaded=1", null);
        db.delete("ad_used", "uploaded=1", null);
    }

    /**
     * 出错时不抛出，忽略错误
     */
    private static void execSafely(SQLiteDatabase db, String sql) {
        // A null database is treated as nothing to do.
        if (db == null) {
            return;
        }

        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            // ignore
        }
    }

    /**
     * Persists the sites config as JSON under a name prefixed with the key, e.g. key abc gives
     * abcsites_result_pref, matching what initKeyedStore reads back; a null result leaves the
     * previous config in place.
     */
    private static void saveSitesResult(String key, ApiSitesResult result) {

        if (result == null) {
            return;
        }

        if (key == null) {
            PrefsUtil.putString("sites_result_pref", result.toJson());
        } else {
            PrefsUtil.putString(key + "sites_result_pref", result.toJson());
        }
    }

    /**
     * Item id -1 marks a click with no item; it is sent as "id":-1.
     */
    public static void insertClick(String key, String vendor, int type, String position) {
        insertClickWithItem(key, vendor, type, position, -1);
    }

    /**
     * Appends one ad_click row stamped with the current time in whole seconds cast to int, with
     * uploaded 0 so the next sync picks it up; does nothing if the key has no store.
     */
    public static void insertClickWithItem(String key, String vendor, int type, String position, int itemId) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues(6);
        values.put("vendor", vendor);
        values.put("type", type);
        values.put("position", position);
        values.put("item_id", itemId);
        values.put("created_at", (int) (System.currentTimeMillis() / 1000));
        values.put("uploaded", 0);

        db.insert("ad_click", "_id", values);
    }

    /**
     * Logs one ad request and whether it succeeded; does nothing if the key has no store.
     */
    public static void insertRequest(String key, String vendor, int type, String position, boolean success) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(6);
        values.put("vendor", vendor);
        values.put("type", type);
        values.put("position", position);
        values.put("success", success ? 1 : 0);
        values.put("created_at", (int) (System.currentTimeMillis() / 1000));
        values.put("uploaded", 0);

        db.insert("ad_request", "_id", values);
    }

    /**
     * As insertClick, -1 stands for no item.
     */
    public static void insertShow(String key, String vendor, int type, String position) {
        insertShowWithItem(key, vendor, type, position, -1);
    }

    public static void insertShowWithItem(String key, String vendor, int type, String position, int itemId) {
        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues(6);
        values.put("vendor", vendor);
        values.put("type", type);
        values.put("position", position);
        values.put("item_id", itemId);
        values.put("created_at", (int) (System.currentTimeMillis() / 1000));
        values.put("uploaded", 0);

        db.insert("ad_show", "_id", values);
    }

    /**
     * Logs use of an ad; pre is stored as 1 or 0 and state as given.
     */
    public static void insertUsed(String key, int type, boolean pre, String position, int state) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues(6);
        values.put("type", type);
        values.put("is_pre", pre ? 1 : 0);
        values.put("position", position);
        values.put("state", state);
        values.put("created_at", (int) (System.currentTimeMillis() / 1000));
        values.put("uploaded", 0);

        db.insert("ad_used", "_id", values);
    }

    /**
     * Collects every row's _id, indexing the array by cursor position so it follows the cursor
     * order. It then rewinds the cursor to before the first row; without that, the caller's
     * moveToNext loop would find no rows to serialize.
     */
    private static String[] takeIds(Cursor cursor) {
        String[] ids = new String[cursor.getCount()];
        int fId = cursor.getColumnIndex("_id");
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getString(fId);
        }
        cursor.moveToPosition(-1);
        return ids;
    }

    // The where clause that matches the rows of takeIds, one parameter per id.
    private static String idsIn(String[] ids) {
        // For three ids this yields _id IN (?,?,?), each ? bound in order to an entry of the same
        // array passed as whereArgs.
        return "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
    }

    /**
     * Appends the oldest clicks as comma-separated JSON objects inside the array the caller has
     * already opened, then flags exactly those rows uploaded=1 by id. The query has no uploaded
     * filter, so rows flagged by an earlier payload and not yet deleted are read again.
     */
    private static void takeClicksJson(String key, StringBuilder builder) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        // Oldest first and capped at 100 rows; any rows beyond that wait for later syncs.
        Cursor cursor = db.query("ad_click", null, null, null, null, null,
                "created_at ASC", "100");
        // The ids are read before the loop below consumes the cursor and before it is closed,
        // since the update at the end needs them.
        String[] ids = takeIds(cursor);

        int fVendor = cursor.getColumnIndex("vendor");
        int fType = cursor.getColumnIndex("type");
        int fPosition = cursor.getColumnIndex("position");
        int fItemId = cursor.getColumnIndex("item_id");
        int fCreatedAt = cursor.getColumnIndex("created_at");

        while (cursor.moveToNext()) {
            builder.append("{");
            builder.append("\"vendor\":");
            builder.append("\"");
            builder.append(cursor.getString(fVendor));
            builder.append("\"");
            builder.append(",");
            builder.append("\"type\":");
            builder.append(cursor.getInt(fType));
            builder.append(",");
            builder.append("\"position\":");
            builder.append("\"");
            builder.append(cursor.getString(fPosition));
            builder.append("\"");
            builder.append(",");
            builder.append("\"id\":");
            // item_id goes out under the name id.
            builder.append(cursor.getInt(fItemId));
            builder.append(",");
            builder.append("\"created_at\":");
            builder.append(cursor.getInt(fCreatedAt));
            builder.append("}");
            // A comma goes only between objects, so three rows give {..},{..},{..} and the array
            // stays valid JSON.
            if (!cursor.isLast()) {
                builder.append(",");
            }
        }

        // Closed before the update; the ids array already holds all it needs.
        cursor.close();

        ContentValues values = new ContentValues(1);
        values.put("uploaded", 1);
        // Flags only the rows just serialized, by id, so rows inserted meanwhile stay at 0.
        db.update("ad_click", values, idsIn(ids), ids);
    }

    /**
     * Same pattern as takeClicksJson applied to ad_request, sending success as 1 or 0 in place of
     * an item id.
     */
    private static void takeRequestsJson(String key, StringBuilder builder) {
        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("ad_request", null, null, null, null, null,
                "created_at ASC", "100");
        String[] ids = takeIds(cursor);

        int fVendor = cursor.getColumnIndex("vendor");
        int fType = cursor.getColumnIndex("type");
        int fPosition = cursor.getColumnIndex("position");
        int fSuccess = cursor.getColumnIndex("success");
        int fCreatedAt = cursor.getColumnIndex("created_at");

        while (cursor.moveToNext()) {
            builder.append("{");
            builder.append("\"vendor\":");
            builder.append("\"");
            builder.append(cursor.getString(fVendor));
            builder.append("\"");
            builder.append(",");
            builder.append("\"type\":");
            builder.append(cursor.getInt(fType));
            builder.append(",");
            builder.append("\"position\":");
            builder.append("\"");
            builder.append(cursor.getString(fPosition));
            builder.append("\"");
            builder.append(",");
            builder.append("\"success\":");
            builder.append(cursor.getInt(fSuccess));
            builder.append(",");
            builder.append("\"created_at\":");
            builder.append(cursor.getInt(fCreatedAt));
            builder.append("}");
            if (!cursor.isLast()) {
                builder.append(",");
            }
        }

        cursor.close();

        ContentValues values = new ContentValues(1);
        values.put("uploaded", 1);
        db.update("ad_request", values, idsIn(ids), ids);
    }

    /**
     * Same pattern applied to ad_show, with item_id sent as id.
     */
    private static void takeShowsJson(String key, StringBuilder builder) {
        SQLiteOpenHelper helper = getHelper(key);
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("ad_show", null, null, null, null, null,
                "created_at ASC", "100");
        String[] ids = takeIds(cursor);

        int fVendor = cursor.getColumnIndex("vendor");
        int fType = cursor.getColumnIndex("type");
        int fPosition = cursor.getColumnIndex("position");
        int fItemId = cursor.getColumnIndex("item_id");
        int fCreatedAt = cursor.getColumnIndex("created_at");

        while (cursor.moveToNext()) {
            builder.append("{");
            builder.append("\"vendor\":");
            builder.append("\"");
            builder.append(cursor.getString(fVendor));
            builder.append("\"");
            builder.append(",");
            builder.append("\"type\":");
            builder.append(cursor.getInt(fType));
            builder.append(",");
            builder.append("\"position\":");
            builder.append("\"");
            builder.append(cursor.getString(fPosition));
            builder.append("\"");
            builder.append(",");
            builder.append("\"id\":");
            builder.append(cursor.getInt(fItemId));
            builder.append(",");
            builder.append("\"created_at\":");
            builder.append(cursor.getInt(fCreatedAt));
            builder.append("}");
            if (!cursor.isLast()) {
                builder.append(",");
            }
        }

        cursor.close();

        ContentValues values = new ContentValues(1);
        values.put("uploaded", 1);
        db.update("ad_show", values, idsIn(ids), ids);
    }

    /**
     * Same pattern applied to ad_used, which has no vendor column and sends is_pre and state
     * instead.
     */
    private static void takeUsedJson(String key, StringBuilder builder) {

        SQLiteOpenHelper helper = getHelper(key);

        if (helper == null) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("ad_used", null, null, null, null, null,
                "created_at ASC", "100");
        String[] ids = takeIds(cursor);

        int fType = cursor.getColumnIndex("type");
        int fIsPre = cursor.getColumnIndex("is_pre");
        int fPosition = cursor.getColumnIndex("position");
        int fState = cursor.getColumnIndex("state");
        int fCreatedAt = cursor.getColumnIndex("created_at");

        while (cursor.moveToNext()) {
            builder.append("{");
            builder.append("\"type\":");
            builder.append(cursor.getInt(fType));
            builder.append(",");
            builder.append("\"is_pre\":");
            // Comparing with 1 turns the stored flag into true or false, which StringBuilder
            // writes as a bare JSON boolean.
            builder.append(cursor.getInt(fIsPre) == 1);
            builder.append(",");
            builder.append("\"position\":");
            builder.append("\"");
            builder.append(cursor.getString(fPosition));
            builder.append("\"");
            builder.append(",");
            builder.append("\"state\":");
            builder.append(cursor.getInt(fState));
            builder.append(",");
            builder.append("\"created_at\":");
            builder.append(cursor.getInt(fCreatedAt));
            builder.append("}");
            if (!cursor.isLast()) {
                builder.append(",");
            }
        }

        cursor.close();

        ContentValues values = new ContentValues(1);
        values.put("uploaded", 1);
        db.update("ad_used", values, idsIn(ids), ids);
    }

    /**
     * Hands the video id and listener to PreCinemaRequester and starts it; the outcome reaches the
     * caller through the listener.
     */
    public static void syncAds(Context context, int videoId, AdLoadListener listener) {
        PreCinemaRequester requester = new PreCinemaRequester(
                context, videoId, listener
        );
        requester.send();
    }

    /**
     * Sends two requests for the key. The first is the event upload, whose reply carries the sites
     * config; the second is the video file list, whose entries are preloaded into the media cache.
     * Building the upload body flags rows as uploaded at once, so sitesListener must either delete
     * them or reset them.
     */
    private static void fetchRemoteConfig(Context context, String key) {

        ResultListener sitesListener = new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                // The do/while(false) lets break jump straight to the failure handling below.
                boolean success = false;
                do {
                    // A null reply, or one not parsed as ApiSitesResult, counts as failure.
                    if (responseData == null || !(responseData.data instanceof ApiSitesResult)) {
                        break;
                    }

                    ApiSitesResult sitesResult = (ApiSitesResult) responseData.data;

                    // The config is persisted and the sent rows deleted before AdManager receives
                    // the new config.
                    saveSitesResult(key, sitesResult);
                    deleteUploaded(key);
                    AdManager.setSitesResult(key, sitesResult);

                    AdLogger.debug(TAG, "key = " + key + " | sites = " + sitesResult.toJson());

                    success = true;
                } while (false);

                if (!success) {
                    // 失败时先将标志都标记为未上传，以免上一次上传时因为网络出错导致数据丢失
                    markAllUnuploaded(key);
                }
            }
        };

        ResultListener videoListener = new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                do {
                    // Any other reply is ignored; nothing needs resetting because this request
                    // takes no rows.
                    if (responseData == null || !(responseData.data instanceof ApiVideoFiles)) {
                        break;
                    }

                    ApiVideoFiles videoFiles = (ApiVideoFiles) responseData.data;

                    for (ApiVideoFiles.VideoFile videoFile : videoFiles.files) {
                        // Each file is cached under its own id.
                        AdMediaCache.preloadUrl(videoFile.id, videoFile.url);
                    }
                } while (false);

            }
        };

        // The upload body is built here, so the take*Json calls run and flag their rows before the
        // request goes out.
        WebLoader.loadWithFlags(
                HttpRequest.create("https://ads.example/api/sites")
                        .setBody(BodyEncoder.encode(buildUploadPayload(context, key)))
                        .setSerialProcess(true),
                ApiSitesResult.class,
                sitesListener,
                0, null
        );

        // Same device info and key, without event arrays.
        WebLoader.loadWithFlags(
                HttpRequest.create("https://ads.example/api/app/video/files")
                        .setBody(BodyEncoder.encode(buildBasePayload(context, key)))
                        .setSerialProcess(true),
                ApiVideoFiles.class,
                videoListener,
                0, null
        );

    }

    /**
     * Builds the upload JSON by hand: device, key, then the requests, shows, clicks and used
     * arrays, then a timestamp. A null key sends the manifest meta-data TCAD_ID as key, or an
     * empty string if the package lookup fails. The take*Json calls still receive null, so they
     * read the default database.
     */
    public static String buildUploadPayload(Context context, String key) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"device\":");
        // DeviceInfo.getJson output is inserted as is, so it must already be JSON text.
        builder.append(DeviceInfo.getJson(context));
        builder.append(",");
        builder.append("\"key\":");
        builder.append("\"");

        String tcadId = key;

        if (tcadId == null) {
            tcadId = "";
            try {
                tcadId = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA)
                        .metaData.getString("TCAD_ID");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        builder.append(tcadId);
        builder.append("\",");

        builder.append("\"requests\":[");
        // Each call fills the array between its brackets and flags the rows it wrote; the array
        // stays empty when the store has no rows or does not exist.
        takeRequestsJson(key, builder);
        builder.append("],");

        builder.append("\"shows\":[");
        takeShowsJson(key, builder);
        builder.append("],");

        builder.append("\"clicks\":[");
        takeClicksJson(key, builder);
        builder.append("],");

        builder.append("\"used\":[");
        takeUsedJson(key, builder);
        builder.append("],");

        builder.append("\"timestamp\":");
        // Time of building the payload, in epoch seconds.
        builder.append((int) (System.currentTimeMillis() / 1000));
        builder.append("}");

        return builder.toString();
    }

    /**
     * Shortcut for the default key, whose id comes from the manifest TCAD_ID.
     */
    public static void loadVideoAdConfig(Context context, int videoId, ResultListener listener) {
        requestVideoAdConfig(context, null, videoId, listener);
    }

    /**
     * 请求在视频中获取广告配置
     *
     * @param context  上下文
     * @param key      不同APP的key
     * @param videoId  视频id
     * @param listener 回调
     */
    public static void requestVideoAdConfig(Context context, String key, int videoId, ResultListener listener) {

        // Same null-key TCAD_ID lookup as buildUploadPayload.
        String tcadId = key;

        if (tcadId == null) {
            tcadId = "";
            try {
                tcadId = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA)
                        .metaData.getString("TCAD_ID");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        JSONObject contentJson = new JSONObject();
        // JSONException is ignored, so a failed put only leaves out that field and the rest is
        // still sent.
        try {
            contentJson.put("device", DeviceInfo.buildJson(context));
            contentJson.put("key", tcadId);
            contentJson.put("video_id", videoId);
            contentJson.put("timestamp", (int) (System.currentTimeMillis() / 1000));
        } catch (JSONException ignored) {
        }

        // Locale.US keeps the id in ASCII digits; the id is sent both in the query string and in
        // the body.
        String url = String.format(Locale.US,
                "https://ads.example/api/sites/loadAdConfigInVideo?video_id=%d",
                videoId);

        // Only this request sets a timeout; the reply, parsed as
        // ApiSitesLoadAdConfigInVideoResult, goes straight to the caller's listener.
        WebLoader.loadWithFlags(
                HttpRequest.create(url)
                        .setBody(BodyEncoder.encode(contentJson.toString()))
                        .setTimeout(3),
                ApiSitesLoadAdConfigInVideoResult.class,
                listener,
                0, null);
    }

    /**
     * A null key means the default store, any other key the keyed map. Returns null when that
     * store was never initialized, which every caller turns into a no-op.
     */
    private static AdDatabaseHelper getHelper(String key) {

        if (key == null) {
            return defaultHelper;
        }

        if (helpersByKey != null) {
            return helpersByKey.get(key);
        }

        return null;
    }

    /**
     * 请求ip首页
     *
     * @param context 上下文
     */
    public static void requestIpEntrance(Context context, String ipKey, int ipValue,
                                         org.greenrobot.eventbus.EventBus notify) {

        // Always the manifest TCAD_ID, since this request takes no key; stays empty if the package
        // lookup fails.
        String tcadId = "";
        try {
            tcadId = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA)
                    .metaData.getString("TCAD_ID");
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        ParamsBuilder params = ParamsBuilder.create();
        // The caller picks the field name as well as its value.
        params.putInt(ipKey, ipValue);
        params.putJson("device", DeviceInfo.buildJson(context));
        params.putString("key", tcadId);
        params.putInt("timestamp", (int) (System.currentTimeMillis() / 1000));
        String body = params.build();

        // The parsed ApiIpEntranceResult is delivered through the given EventBus rather than a
        // listener.
        WebLoader.loadToEventBusWithBundle(
                HttpRequest.create("https://ads.example/api/iPEntrance/index").setBody(BodyEncoder.encode(body)),
                ApiIpEntranceResult.class,
                notify, null);

    }

    /**
     * 请求原生广告
     *
     * @param context     上下文
     * @param key         不同App的Key
     * @param ban_type    类型
     * @param stick_order 排序
     * @param tag         标签
     * @param area        地区
     * @param year        年份
     * @param position    位置
     * @param listener    回调
     */
    public static void requestNativeAds(Context context, String key,
                                        String ban_type, String stick_order,
                                        String tag, String area,
                                        String year, String position, ResultListener listener) {


        // Null or empty filters are left out of the body. key is put as given, and JSONObject
        // drops a null value, so a null key sends no key field.
        JSONObject contentJson = new JSONObject();
        try {
            contentJson.put("device", DeviceInfo.buildJson(context));
            contentJson.put("key", key);

            if (!TextUtils.isEmpty(ban_type)) {
                contentJson.put("type", ban_type);
            }

            if (!TextUtils.isEmpty(stick_order)) {
                contentJson.put("order", stick_order);
            }

            if (!TextUtils.isEmpty(tag)) {
                contentJson.put("tag", tag);
            }

            if (!TextUtils.isEmpty(area)) {
                contentJson.put("area", area);
            }

            if (!TextUtils.isEmpty(year)) {
                contentJson.put("year", year);
            }

            if (!TextUtils.isEmpty(position)) {
                contentJson.put("position", position);
            }

            contentJson.put("timestamp", (int) (System.currentTimeMillis() / 1000));
        } catch (JSONException ignored) {
        }

        String url = String.format("https://ads.example/api/nativeAds");

        WebLoader.loadWithFlags(
                HttpRequest.create(url)
                        .setBody(BodyEncoder.encode(contentJson.toString())),
                ApiNativeAdsResult.class,
                listener,
                0, null);
    }

    /**
     * Device, key and timestamp only, with the same null-key TCAD_ID lookup as buildUploadPayload;
     * it reads no event rows and flags none.
     */
    public static String buildBasePayload(Context context, String key) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"device\":");
        builder.append(DeviceInfo.getJson(context));
        builder.append(",");
        builder.append("\"key\":");
        builder.append("\"");

        String tcadId = key;

        if (tcadId == null) {
            tcadId = "";
            try {
                tcadId = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA)
                        .metaData.getString("TCAD_ID");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        builder.append(tcadId);
        builder.append("\",");

        builder.append("\"timestamp\":");
        builder.append((int) (System.currentTimeMillis() / 1000));
        builder.append("}");

        return builder.toString();
    }

    /**
     * 初始化默认的请求
     *
     * @param context 上下文
     */
    private static void initDefaultStore(Context context) {

        // Runs once; later calls return without touching AdManager or preferences.
        if (defaultHelper != null) {
            return;
        }

        // The helper and AdManager keep the application context, not the caller's.
        Context appContext = context.getApplicationContext();

        AdManager.setContext(appContext);

        if (defaultHelper == null) {
            defaultHelper = new AdDatabaseHelper(appContext, "tcad.db");
        }

        // Reads the unprefixed name saveSitesResult writes for the null key; nothing is set when
        // no config was saved.
        String sitesJson = PrefsUtil.getString("sites_result_pref", null);

        if (sitesJson != null) {
            AdManager.setSitesResult(null, new ApiSitesResult(sitesJson));
        }
    }

    /**
     * 初始化非默认请求
     *
     * @param context 上下文
     * @param key     不同App的key
     */
    private static void initKeyedStore(Context context, String key) {

        // The null key is handled by initDefaultStore.
        if (key == null) {
            return;
        }

        if (helpersByKey == null) {
            helpersByKey = new HashMap<>();
        }

        AdDatabaseHelper helper = helpersByKey.get(key);

        if (helper != null) {
            return;
        }

        Context appContext = context.getApplicationContext();

        AdManager.setContext(appContext);

        // The key prefixes the database name, so key abc opens abctcad.db, separate from the
        // default tcad.db.
        helper = new AdDatabaseHelper(appContext, key + "tcad.db");

        helpersByKey.put(key, helper);

        // Reads the prefixed name saveSitesResult writes for this key, so AdManager gets that
        // key's last saved config.
        String sitesJson = PrefsUtil.getString(key + "sites_result_pref", null);

        if (sitesJson != null) {
            AdManager.setSitesResult(key, new ApiSitesResult(sitesJson));
        }
    }

    /***
     * 初始化所有App的请求
     *
     * @param context 上下文
     * @param keys    不同App的Key
     */
    public static void initStores(Context context, String... keys) {

        // The default store comes first, then one per key; ensureStore skips keys already set up,
        // including duplicates in keys.
        ensureStore(context, null);

        for (String key : keys) {
            ensureStore(context, key);
        }
    }

    /***
     * 加载某个App的请求
     *
     * @param context 上下文
     * @param key     某个App的key
     */
    public static void ensureStore(Context context, String key) {

        // Only the first call for a key does anything, including the network sync below.
        if (hasHelper(key)) {
            return;
        }

        if (key == null) {
            initDefaultStore(context);
        } else {
            initKeyedStore(context, key);
        }

        // Runs after the store exists, so the upload payload can read and flag that store's rows.
        fetchRemoteConfig(context, key);
    }
}
