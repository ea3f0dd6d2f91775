/*
 * Static helpers for the ad server. They build JSON request bodies, send banner, interstitial,
 * splash and show-tracking requests through WebLoader, prepare ad WebViews and keep a SQLite log
 * of splash displays. Displays recorded with recordSplashShown go out as the "shows" array of the
 * next splash request and are deleted once a request returns success. initDatabase must run before
 * the database methods, which otherwise throw IllegalArgumentException; requestSplashes calls it
 * itself.
 */
package com.bravovio.ad.media;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.image.ImageLoader;

import com.bravovio.ad.DeviceInfo;
import com.bravovio.ad.modules.ApiBannerResult;
import com.bravovio.ad.modules.ApiInterstitialResult;
import com.bravovio.ad.modules.ApiSplashesResult;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

class AdQxunUtils {
    
    /**
     * Built once by initDatabase from the application context; null means the database methods
     * have not been enabled yet.
     */
    private static AdDatabaseHelper databaseHelper;
    
    static void clearSplashes() {
        deleteSplashRecords();
    }
    
    public static void recordSplashShown(int itemId) {
        if (databaseHelper == null) {
            throw new IllegalArgumentException("AdDataUtils call init first");
        }
        
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues(2);
        values.put("item_id", itemId);
        // Seconds since the epoch cast to int, the same unit the request timestamps use.
        values.put("created_at", (int) (System.currentTimeMillis() / 1000));
        
        db.insert("splash", "_id", values);
    }
    
    private static void appendSplashShows(StringBuilder sb) {
        if (databaseHelper == null) {
            throw new IllegalArgumentException("AdDataUtils call init first");
        }
        
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        
        // Rows come back oldest first. With none, nothing is appended and the caller's brackets
        // give an empty array.
        Cursor cursor = db.query("splash", null, null, null, null, null, "created_at ASC");
        
        int itemIdIndex = cursor.getColumnIndex("item_id");
        int timestampIndex = cursor.getColumnIndex("created_at");
        
        while (cursor.moveToNext()) {
            sb.append("{");
            sb.append("\"item_id\":");
            sb.append(cursor.getInt(itemIdIndex));
            sb.append(",");
            sb.append("\"created_at\":");
            sb.append(cursor.getInt(timestampIndex));
            sb.append("}");
            
            // Commas go only between objects: two rows give {...},{...} with no trailing comma, so
            // the array stays valid.
            if (!cursor.isLast()) {
                sb.append(",");
            }
        }
        
        cursor.close();
    }
    
    public static void requestBanner(Context context, String key, int videoId, String position, ResultListener callback) {
        WebLoader.loadWithFlags(HttpRequest.create("http://api.adserver.example/api/1kxun/banner/request")
                .setBody(BodyEncoder.encode(buildPositionBody(context, key, videoId, position))),
                    ApiBannerResult.class, callback, 0, null);
    }
    
    /**
     * Shared by the banner, interstitial and show-tracking requests. Each optional field carries
     * its own trailing comma, so timestamp always closes the object. A negative videoId omits
     * video_id, and key and position are placed between quotes as given.
     */
    private static String buildPositionBody(Context context, String key, int videoId, String position) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"device\":");
        sb.append(DeviceInfo.getJson(context));
        sb.append(",");

        sb.append("\"key\":\"");
        sb.append(key);
        sb.append("\",");
        
        if (videoId >= 0) {
            sb.append("\"video_id\":\"");
            sb.append(videoId);
            sb.append("\",");
        }

        sb.append("\"position\":\"");
        sb.append(position);
        sb.append("\",");

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        sb.append("\"timestamp\":");
        sb.append(timestamp);
        sb.append("}");

        return sb.toString();
    }
    
    public static void requestInterstitial(Context context, String key, int videoId, String position, ResultListener callback) {
        WebLoader.loadWithFlags(HttpRequest.create("http://api.adserver.example/api/1kxun/interstitial_ad2/request")
                .setBody(BodyEncoder.encode(buildPositionBody(context, key, videoId, position))),
                    ApiInterstitialResult.class, callback, 0, null);
    }
    
    public static void requestSplashes(final Context context, final String key, final boolean isVip, final String position, final ResultListener listener) {
        // Runs here because the response handler clears splash records and buildSplashesBody reads
        // them, and both throw without it.
        initDatabase(context);

        WebLoader.loadWithFlags(HttpRequest.create("http://api.adserver.example/api/splashes")
                .setBody(BodyEncoder.encode(buildSplashesBody(context, key, isVip, position))),
                    ApiSplashesResult.class, new ResultListener() {
            
            @Override
            public void onResult(ResponseData responseData) {
                if (responseData != null) {
                    Object result = responseData.data;
                    // Only a success status clears recorded displays, so displays sent with a
                    // failed request go out again with the next one.
                    if (result instanceof ApiSplashesResult && "success".equals(((ApiSplashesResult) result).status)) {
                        // Clearing comes before the listener runs, so displays the listener
                        // records are kept for the next request.
                        clearSplashes();
                        
                        if (listener != null) {
                            listener.onResult(responseData);
                        } else {
                            // No listener: just preload the splash images
                            ApiSplashesResult splashesResult = (ApiSplashesResult) result;
                            if (splashesResult.splashes != null) {
                                for (ApiSplashesResult.TCApiSplashesResultItem splashResult : splashesResult.splashes) {
                                    if (splashResult != null) {
                                        ImageLoader.loadBitmap(splashResult.image);
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
                // A failure, a null response or another result type reaches the listener
                // unchanged. With no listener it is dropped.
                if (listener != null) {
                    listener.onResult(responseData);
                }
            }
        }, 0, null);
    }
    
    private static String buildSplashesBody(Context context, String key, boolean isVip, String position) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("{");
        sb.append("\"device\":");
        sb.append(DeviceInfo.getJson(context));
        sb.append(",");
        
        sb.append("\"key\":\"");
        sb.append(key);
        sb.append("\",");
        
        sb.append("\"is_vip\":");
        // is_vip is written as a bare JSON boolean, while video_id in the other bodies is quoted.
        sb.append(isVip);
        sb.append(",");
        
        sb.append("\"position\":\"");
        sb.append(position);
        sb.append("\",");
        
        sb.append("\"shows\":[");
        appendSplashShows(sb);
        sb.append("],");
        
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        sb.append("\"timestamp\":");
        sb.append(timestamp);

        sb.append("}");
        
        return sb.toString();
    }
    
    public static void initDatabase(Context context) {
        if (databaseHelper == null) {
            // Later calls, with any context, keep the first helper.
            databaseHelper = new AdDatabaseHelper(context.getApplicationContext());
        }
    }
    
    private static void deleteSplashRecords() {
        if (databaseHelper == null) {
            throw new IllegalArgumentException("AdDataUtils call init first");
        }
        
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        
        db.delete("splash", null, null);
    }
    
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public static void configureWebView(Context context, WebView webView) {
        if (webView == null) {
            return;
        }
        
        webView.setWebChromeClient(new WebChromeClient() {
        });
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAllowFileAccess(false);
        webView.setDrawingCacheEnabled(true);
        webView.addJavascriptInterface(new AdJsInterface(context), "kankan");
    }
    
    /**
     * Reports an interstitial display; -1 leaves out video_id, and no result class or listener is
     * passed.
     */
    public static void reportInterstitialShow(Context context, String key, String position) {
        WebLoader.loadWithFlags(HttpRequest.create("http://api.adserver.example/api/1kxun/interstitial_ad/show_track")
                .setBody(BodyEncoder.encode(buildPositionBody(context, key, -1, position))),
                null, null, 0, null);
    }
    
    private static class AdDatabaseHelper extends SQLiteOpenHelper {
        
        AdDatabaseHelper(Context context) {
            super(context, "qxunad.db", null, 1);
        }
    
        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, so SQLite fills it on insert. item_id and created_at
            // hold the splash id and its display time in seconds.
            db.execSQL("CREATE TABLE splash (_id INTEGER PRIMARY KEY,item_id INTEGER,created_at INTEGER);");
        }
    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
    }
    
    private static class AdJsInterface {
        
        private Context context;
        
        public AdJsInterface(Context pContext) {
            context = pContext;
        }
        
        @JavascriptInterface
        @SuppressLint("DefaultLocale")
        public String _getPackageInfo(String packageName) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
                if (pi != null) {
                    if (android.os.Build.VERSION.SDK_INT >= 9) {
                        return String.format("{\"package_name\":\"%s\",\"version_name\":\"%s\",\"version_code\":%d,\"first_install\":%d,\"last_update\":%d}",
                                pi.packageName, pi.versionName, pi.versionCode, pi.firstInstallTime, pi.lastUpdateTime);
                    }
                    return String.format("{\"package_name\":\"%s\",\"version_name\":\"%s\",\"version_code\":%d}",
                                pi.packageName, pi.versionName, pi.versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            
            return "{}";
        }
    }
}
