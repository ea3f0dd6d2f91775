/*
 * Builds a JSON object describing the device, the app and the session, and keeps it in static
 * fields so repeated calls return the same object. Each call first compares four SdkConfig inputs
 * (aid, access token, referrer and the ad-tracking flag) with cached copies. Any difference
 * updates the copy and drops the cached object, and a new object is built only when none is
 * cached. Other values such as udid, network type and MAC are read only during a build, so a
 * change in them alone does not cause a rebuild. Keys whose string value is null or empty are left
 * out.
 */
package app.context;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bravovio.util.DeviceInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo {

    /**
     * Copies of the SdkConfig values used for the last build of cachedJson; comparing against them
     * is how getJson decides the cached object is stale.
     */
    private static String cachedAid;
    private static JSONObject cachedJson;
    private static String cachedAccessToken;
    private static String cachedReferrer;
    private static boolean cachedLimitAdTracking;

    public static JSONObject getJson(Context context) {

        // 这里处理aid，检测是不是同一个，不是同一个就重置，为null 重新加载一个
        if (equalsNullSafe(cachedAid, SdkConfig.aid) == false) {
            cachedAid = SdkConfig.aid;
            cachedJson = null;
        }
        if (equalsNullSafe(cachedAccessToken, SdkConfig.accessToken) == false) {
            cachedAccessToken = SdkConfig.accessToken;
            cachedJson = null;
        }
        if (equalsNullSafe(cachedReferrer, SdkConfig.referrer) == false) {
            cachedReferrer = SdkConfig.referrer;
            cachedJson = null;
        }
        // 这里处理是否限制跟踪，检测是不是同一个，不是同一个就重置
        if (cachedLimitAdTracking != SdkConfig.limitAdTracking) {
            cachedLimitAdTracking = SdkConfig.limitAdTracking;
            cachedJson = null;
        }
        // 这里判断是不是为null，不是null就直接返回缓存，
        // 这样不执行多次
        if (cachedJson != null) {
            return cachedJson;
        }

        // Reached only when an input changed or nothing was built yet, so the DeviceInfo lookups
        // below do not run on every call.
        JSONObject json = new JSONObject();



        putString(json, "udid", SdkConfig.udid);
        // 获取aid，从cachedAid获取
        putString(json, "aid", cachedAid);
        putBoolean(json, "is_limit_ad_tracking", SdkConfig.limitAdTracking);
        putString(json, "android_id", SdkConfig.androidId);
        putString(json, "channel", SdkConfig.channel);
        putString(json, "model", Build.MODEL);
        putString(json, "brand", Build.BRAND);
        putString(json, "os_version", Build.VERSION.RELEASE);
        putString(json, "package_name", SdkConfig.packageName);
        putString(json, "app_version", SdkConfig.appVersion);
        putString(json, "carrier", SdkConfig.carrier);
        putString(json, "resolution", SdkConfig.resolution);
        // Country comes before language, e.g. a US English default locale gives "US_en"; a locale
        // with no country gives "_en".
        putString(json, "locale", Locale.getDefault().getCountry() + "_" + Locale.getDefault() .getLanguage());
        putString(json, "network", DeviceInfo.getNetworkType(context));
        putString(json, "access_token", cachedAccessToken);
        putString(json, "mac", DeviceInfo.getMacAddress(context));
        putString(json, "referrer", cachedReferrer);
        // Stored before returning, so later calls with unchanged inputs hand back this same
        // instance, and changes a caller makes to it also appear in the cache.
        cachedJson = json;
        return json;
    }

    /**
     * Null equals only null: (null, null) is true, ("x", null) is false because equals(null) is
     * false, and (null, "x") falls through to false.
     */
    private static boolean equalsNullSafe(String a, String b) {
        // 这里要比较这个字符串是否相等，是要考虑null 的情况
        if (a == null && b == null) {
            return true;
        }else if (a != null && a.equals(b)) {
            return true;
        }
        return false;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so such values leave the key absent rather
     * than storing an empty string.
     */
    private static void putString(JSONObject json, String key, String value) {
        // 为空则不保存
        if (TextUtils.isEmpty(value))
            return;
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // must not happen
        }
    }

    /**
     * Always writes the key, so is_limit_ad_tracking is present even when false, unlike the string
     * keys.
     */
    private static void putBoolean(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // must not happen
        }
    }

}
