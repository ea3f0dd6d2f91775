/*
 * Builds and caches the device-description JSON that ad request bodies embed. buildJson compares
 * four SdkConfig settings against static copies, and any change drops both cached forms. The
 * object is then rebuilt from SdkConfig, Build, the default locale and network and hardware
 * helpers. getJson returns the cached string form, calling buildJson first so that check runs on
 * every call. The cache lives in static fields shared by every caller.
 */
package com.bravovio.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.context.SdkConfig;

public class DeviceInfo {

    private static String appId;
    private static String accessToken;
    private static String referrer;
    private static boolean limitAdTracking;
    private static JSONObject cachedObject;
    private static String cachedJson;
    
    public static String getJson(Context context) {
        // This call runs the change check and clears cachedJson when a setting changed, so a stale
        // string is not returned below. It also leaves cachedObject built, so the null test that
        // follows finds it already set.
        buildJson(context);
        if (cachedJson != null) {
            return cachedJson;
        }
        
        if (cachedObject == null) {
            cachedObject = buildJson(context);
        }
        
        cachedJson = cachedObject.toString();
        
        return cachedJson;
    }
    
    public static JSONObject buildJson(Context context) {
        boolean isNeedUpdate = false;

        if (!equalsNullSafe(appId, SdkConfig.aid)) {
            appId = SdkConfig.aid;
            isNeedUpdate = true;
        }

        if (!equalsNullSafe(accessToken, SdkConfig.accessToken)) {
            accessToken = SdkConfig.accessToken;
            isNeedUpdate = true;
        }

        if (!equalsNullSafe(referrer, SdkConfig.referrer)) {
            referrer = SdkConfig.referrer;
            isNeedUpdate = true;
        }

        if (limitAdTracking != SdkConfig.limitAdTracking) {
            limitAdTracking = SdkConfig.limitAdTracking;
            isNeedUpdate = true;
        }

        // A changed setting drops both cached forms so they are rebuilt
        if (isNeedUpdate) {
            cachedJson = null;
            cachedObject = null;
        }

        // Only the four settings copied above force a rebuild. Model, network, carrier and the
        // other fields keep their first-built values until one of those four changes.
        if (cachedObject != null) {
            return cachedObject;
        }

        JSONObject json = new JSONObject();
        putIfNotEmpty(json, "udid", SdkConfig.udid);
        putIfNotEmpty(json, "aid", appId);
        putBoolean(json, "is_limit_ad_tracking", SdkConfig.limitAdTracking);
        putIfNotEmpty(json, "android_id", SdkConfig.androidId);
        putIfNotEmpty(json, "channel", SdkConfig.channel);
        putIfNotEmpty(json, "model", Build.MODEL);
        putIfNotEmpty(json, "brand", Build.BRAND);
        putIfNotEmpty(json, "cpu", Build.CPU_ABI);
        putIfNotEmpty(json, "os_version", Build.VERSION.RELEASE);
        putIfNotEmpty(json, "package_name", SdkConfig.packageName);
        putIfNotEmpty(json, "app_version", SdkConfig.appVersion);
        putIfNotEmpty(json, "carrier", SdkConfig.carrier);
        putIfNotEmpty(json, "resolution", SdkConfig.resolution);
        // Country comes first, so a US English default gives "US_en". An empty country still
        // yields a non-empty "_en", which is kept.
        putIfNotEmpty(json, "locale", Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage());
        putIfNotEmpty(json, "network", com.bravovio.util.DeviceInfo.getNetworkType(context));
        putIfNotEmpty(json, "access_token", accessToken);
        putIfNotEmpty(json, "mac", com.bravovio.util.DeviceInfo.getMacAddress(context));
        putIfNotEmpty(json, "imei", com.bravovio.util.DeviceInfo.getBlankValue(context));
        putIfNotEmpty(json, "referrer", referrer);

        cachedObject = json;

        return json;
    }

    private static boolean equalsNullSafe(String s1, String s2) {
        // Both null counts as equal, and null on only one side counts as unequal, since
        // String.equals returns false for a null argument.
        return s1 == null && s2 == null || (s1 != null && s1.equals((s2)));
    }
    
    private static void putIfNotEmpty(JSONObject json, String name, String value) {
        // Null and empty values leave the key out entirely rather than writing an empty string.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        
        try {
            json.put(name, value);
        } catch (JSONException e) {
        }
    }

    private static void putBoolean(JSONObject json, String name, boolean value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
        }
    }
}
