/*
 * Holds process-wide device, app and session values in public static fields and puts them on
 * outgoing HTTP requests. init fills the fields once. It starts a background thread for the
 * advertising id, resolves storage paths and registers the values as default headers and query
 * parameters with HttpConnectUtils. decorateRequest adds a similar set to an okhttp Request,
 * reading the fields at call time, then passes the URL through HostTable.rewrite. The udid, token
 * and referrer setters update both the field and the HttpConnectUtils defaults.
 */
package app.context;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import app.context.data.SearchRepository;

import com.bravovio.util.DeviceIdStore;
import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpConnectUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

//
// SdkConfig 上下文属性
//
public class SdkConfig {

    // 设备唯一id
    public static String udid;
    // 用户AndroidId
    public static String androidId;
    // Google Play Service Advertising Id
    public static String aid;
    // 是否限制跟踪设备广告Id
    public static boolean limitAdTracking;
    // CPU架构
    public static String cpuArch;
    // 操作系统版本
    public static String osVersion;
    // 手机屏幕分辨率
    public static String resolution;
    // 运营商
    public static String carrier;
    // App包名
    public static String packageName;
    // App版本号
    public static String appVersion;
    // 推广渠道
    public static String channel;
    // 二次推广渠道
    public static String referrer;
    // 漫画阅读语言
    public static String mgLanguage = "zh_tw";
    // 网络是否可用
    public static boolean networkConnected;
    // True when the active network is Wi-Fi; readers take networkConnected && !mobileConnected as
    // mobile data.
    public static boolean mobileConnected;
    /**
     * Network type string from DeviceInfo, refreshed by SdkApplication's connectivity receiver; it
     * is sent only as the "_network" query, with no header.
     */
    public static String network;
    // 外部存储是否可用
    public static boolean externalStorageMounted;
    // 外部存储路径
    public static String externalStoragePath;
    // 内部存储(cache)路径
    public static String cacheDirPath;
    // 外部存储(cache)路径
    public static String externalCacheDirPath;
    // 版本号前缀
    public static String versionPrefix;
    // 访问接口的token
    public static String accessToken;

    /**
     * Set at the start of init, so any later init call returns at once and the first call's
     * arguments stay in effect.
     */
    private static boolean initialized = false;

    /**
     * 用于给okhttp builder 设置请求头 和 请求参数，最后再返回一个带有参数的request
     */
    public static Request decorateRequest(Request original) {
        // All three builders start from copies of the original, so its existing headers and query
        // parameters are kept.
        Request.Builder requestBuilder = original.newBuilder();

        Headers.Builder headerBuilder = original.headers().newBuilder();

        HttpUrl.Builder urlBuilder = original.url().newBuilder();

        // 添加全局的头部参数
        String version = appVersion;
        // The prefix is joined with no separator, e.g. prefix "b" and appVersion "1.2" give
        // "b1.2".
        if(TextUtils.isEmpty(versionPrefix) == false) {
            version = versionPrefix + version;
        }
        // Headers.Builder.add appends, so a header the original request already carries is sent
        // twice rather than replaced.
        headerBuilder.add("Client-Brand", Build.MANUFACTURER);
        headerBuilder.add("Client-Device", Build.MODEL);
        headerBuilder.add("Client-Os", osVersion);
        headerBuilder.add("Client-Cpu", cpuArch);
        headerBuilder.add("Client-Resolution", resolution);
        headerBuilder.add("Client-Package", packageName);
        headerBuilder.add("Client-Version", version);
        headerBuilder.add("Client-Source", channel);
        headerBuilder.add("Client-AndroidId", androidId);
        headerBuilder.add("Client-MG-Language", mgLanguage);

        // 添加全局的查询参数
        urlBuilder.addQueryParameter("_brand", Build.MANUFACTURER);
        urlBuilder.addQueryParameter("_model", Build.MODEL);
        urlBuilder.addQueryParameter("_ov", osVersion);
        urlBuilder.addQueryParameter("_cpu", cpuArch);
        urlBuilder.addQueryParameter("_resolution", resolution);
        urlBuilder.addQueryParameter("_package", packageName);
        urlBuilder.addQueryParameter("_v", version);
        urlBuilder.addQueryParameter("_channel", channel);
        urlBuilder.addQueryParameter("_android_id", androidId);
        urlBuilder.addQueryParameter("_network", network);
        urlBuilder.addQueryParameter("_mg_language", mgLanguage);

        // Carrier, referrer, token and udid are added only when non-empty, so a missing value
        // drops the key entirely instead of sending it blank.
        if (TextUtils.isEmpty(carrier) == false) {
            headerBuilder.add("Client-Sim", carrier);

            urlBuilder.addQueryParameter("_carrier", carrier);
        }
        if (TextUtils.isEmpty(referrer) == false) {
            urlBuilder.addQueryParameter("_referrer", referrer);
        }
        // token不为空的话添加到请求头和查询参数
        if (TextUtils.isEmpty(accessToken) == false){

            // The token goes out both as a header and as a query parameter.
            headerBuilder.add("Access-Token", accessToken);
            urlBuilder.addQueryParameter("access_token", accessToken);
        }
        if (TextUtils.isEmpty(udid) == false) {
            headerBuilder.add("Client-Uid", udid);
            urlBuilder.addQueryParameter("_udid", udid);
        }

        // 设置带有token信息的请求头
        requestBuilder.headers(headerBuilder.build());
        // 设置带有token信息的url参数
        // HostTable's override (if set) sends the request to the local backend instead.
        requestBuilder.url(com.bravovio.web.HostTable.rewrite(urlBuilder.build().toString()));
        // 返回一个带有参数的request
        return requestBuilder.build();
    }

    /**
     * Reads the key that setReferrer saves, and returns null when no referrer was ever stored.
     */
    private static String getReferrer(Context context) {
        // 取保存的referrer
        return PrefsUtil.getString(context, "pref_referrer", null);
    }

    /**
     * Fills the static fields and the HTTP defaults. Callers must run it before relying on any
     * field here or on decorateRequest, and only the first call does anything.
     */
    public static void init(final Context context, String versionPrefix, String sharePrefsName) {
        if(initialized == true) {
            return;
        }
        initialized = true;

        // The same name serves as the DeviceIdStore directory and as the folder under external
        // storage.
        if(TextUtils.isEmpty(sharePrefsName) == true) {
            sharePrefsName = "sysato";
        }
        // 获取udid的设置分享集合文件名
        DeviceIdStore.setAppDirName(sharePrefsName);
        // 获取渠道名
        channel = DeviceInfo.getSiteName(context);

        // The advertising id is fetched off the calling thread, so aid and limitAdTracking stay
        // unset until it finishes, and any request or ClientInfo build made earlier lacks them.
        // "_aid" is only registered here, as a default query parameter; decorateRequest does not
        // add it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取Google Play 服务广告部分内容，包括标识Id和是否追踪用户
                AdvertisingIdClient.Info info = DeviceInfo.getAdvertisingIdInfo(context);
                // A null result leaves aid as null and limitAdTracking as false.
                if(info != null) {
                    aid = info.getId();
                    if(TextUtils.isEmpty(aid) == false)
                        HttpConnectUtils.addDefaultQuery("_aid", aid);

                    limitAdTracking = info.isLimitAdTrackingEnabled();
                }
            }
        }).start();


        // 获取AndroidId
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // 获取cpu信息
        cpuArch = System.getProperty("os.arch");
        // 获取操作系统版本
        osVersion = DeviceInfo.getOsVersion();
        // 获取分辨率
        resolution = DeviceInfo.getScreenResolution(context);
        // 获取sim卡运营商
        carrier = DeviceInfo.getSimOperator(context);
        // 获取包名
        packageName = DeviceInfo.getPackageName(context);
        // 获取app的版本名
        appVersion = DeviceInfo.getAppVersionName(context);
        // 获取版本名
        String version = appVersion;
        SdkConfig.versionPrefix = versionPrefix;
        // The prefix is also stored in the static field, so default headers and decorateRequest
        // send the same version.
        if(TextUtils.isEmpty(versionPrefix) == false) {
            version = versionPrefix + version;
        }
        // 获取网络信息
        networkConnected = DeviceInfo.isNetworkConnected(context);
        // Holds the Wi-Fi state, matching the field's meaning.
        mobileConnected = DeviceInfo.isWifiConnected(context);
        network = DeviceInfo.getNetworkType(context);
        // 获取referrer
        referrer = getReferrer(context);
        // 获取外部存储下的应用目录
        externalStoragePath = Environment.getExternalStorageDirectory().getPath()
                + "/" + sharePrefsName + "/";
        // 获取内部cache目录
        cacheDirPath = context.getCacheDir().getAbsolutePath() + "/";
        // getExternalCacheDirs exists only from KitKat (API 19), hence the split.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 获取外部cache目录集合
            File[] externalCaches = context.getExternalCacheDirs();
            // Entry 0 is primary storage, so this uses only a second volume; with none present,
            // externalCacheDirPath stays null.
            if (externalCaches.length > 1 && externalCaches[1] != null) {
                String cacheSdcard = externalCaches[1].getAbsolutePath();
                if (cacheSdcard.contains(packageName)) {
                    int i = cacheSdcard.lastIndexOf(packageName);
                    // E.g. "/storage/AB12/Android/data/com.x.app/cache" with package "com.x.app"
                    // cuts after the package name, giving "/storage/AB12/Android/data/com.x.app/".
                    externalCacheDirPath = cacheSdcard.substring(0, i + packageName.length()) + "/";
                } else {
                    if(cacheSdcard.endsWith("/"))
                        externalCacheDirPath = cacheSdcard + "sysato/";
                    else
                        externalCacheDirPath = cacheSdcard + "/sysato/";
                }
                // The result is not used; the path above is kept whether or not it is writable.
                DeviceInfo.isPathWritable(externalCacheDirPath);
            }
        } else {
            // 目录有可能是空
            String cacheSdcard = DeviceInfo.getSdCardPath(packageName);
            if(cacheSdcard != null) {
                if (DeviceInfo.isPathWritable(cacheSdcard)) {
                    if (cacheSdcard.contains(packageName)) {
                        externalCacheDirPath = cacheSdcard;
                    } else {
                        externalCacheDirPath = cacheSdcard + "/sysato/";
                    }
                } else {
                    cacheSdcard += "/Android/data/" + packageName + "/";
                    if (DeviceInfo.isPathWritable(cacheSdcard)) {
                        externalCacheDirPath = cacheSdcard;
                    }
                }
            }
        }
        // 判断sdcard是否能够写入数据
        String state = Environment.getExternalStorageState();
        // The app folder is created only when storage is writable.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageMounted = true;

            File f = new File(externalStoragePath);
            if(f.exists() == false) {
                f.mkdirs();
            }

        } else {
            externalStorageMounted = false;
        }

        // 填充请求头
        HttpConnectUtils.addDefaultHeader("Client-Brand", Build.MANUFACTURER);
        HttpConnectUtils.addDefaultQuery("_brand", Build.MANUFACTURER);

        HttpConnectUtils.addDefaultHeader("Client-Device", Build.MODEL);
        HttpConnectUtils.addDefaultQuery("_model", Build.MODEL);

        HttpConnectUtils.addDefaultHeader("Client-Os", osVersion);
        HttpConnectUtils.addDefaultQuery("_ov", osVersion);

        HttpConnectUtils.addDefaultHeader("Client-Cpu", cpuArch);
        HttpConnectUtils.addDefaultQuery("_cpu", cpuArch);

        HttpConnectUtils.addDefaultHeader("Client-Resolution", resolution);
        HttpConnectUtils.addDefaultQuery("_resolution", resolution);

        HttpConnectUtils.addDefaultHeader("Client-Package", packageName);
        HttpConnectUtils.addDefaultQuery("_package", packageName);

        HttpConnectUtils.addDefaultHeader("Client-Version", version);
        HttpConnectUtils.addDefaultQuery("_v", version);

        HttpConnectUtils.addDefaultHeader("Client-Source", channel);
        HttpConnectUtils.addDefaultQuery("_channel", channel);

        HttpConnectUtils.addDefaultHeader("Client-MG-Language", mgLanguage);
        HttpConnectUtils.addDefaultQuery("_mg_language", mgLanguage);

        if(TextUtils.isEmpty(carrier) == false) {
            HttpConnectUtils.addDefaultHeader("Client-Sim", carrier);
            HttpConnectUtils.addDefaultQuery("_carrier", carrier);
        }
        HttpConnectUtils.addDefaultHeader("Client-AndroidId", androidId);
        HttpConnectUtils.addDefaultQuery("_android_id", androidId);

        // Registered with no matching header; the connectivity receiver replaces it when the
        // network changes.
        HttpConnectUtils.addDefaultQuery("_network", network);

        if(TextUtils.isEmpty(referrer) == false)
            HttpConnectUtils.addDefaultQuery("_referrer", referrer);
    }

    /**
     * Registers the defaults even for a null or empty udid, whereas decorateRequest skips an empty
     * one.
     */
    public static void setUdid(String udid) {
        SdkConfig.udid = udid;
        HttpConnectUtils.addDefaultHeader("Client-Uid", SdkConfig.udid);
        HttpConnectUtils.addDefaultQuery("_udid", SdkConfig.udid);
    }

    /**
     * An empty or null token removes both defaults, so requests stop carrying a stale token.
     */
    public static void setAccessToken(String accessToken) {
        SdkConfig.accessToken = accessToken;
        if(TextUtils.isEmpty(accessToken) == false) {
            HttpConnectUtils.addDefaultHeader("Access-Token", accessToken);
            HttpConnectUtils.addDefaultQuery("access_token", accessToken);
        } else {
            HttpConnectUtils.removeDefaultHeader("Access-Token");
            HttpConnectUtils.removeDefaultQuery("access_token");
        }
    }

    /**
     * An empty referrer is ignored, so this cannot clear a stored referrer. The value is saved
     * under "pref_referrer", where getReferrer reads it back during the next init.
     */
    public static void setReferrer(Context context, String referrer) {
        if(TextUtils.isEmpty(referrer) == true) {
            return;
        }
        SdkConfig.referrer = referrer;

        SearchRepository.setReferrer(context, referrer);

        PrefsUtil.putString("pref_referrer", referrer);

        HttpConnectUtils.addDefaultQuery("_referrer", SdkConfig.referrer);
    }
}
