package com.bravovio.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences shared by the whole app. Calls without a file name use one file, PREFS_NAME; the
 * calls taking a file name read and write that file, the one another class opens by name
 * (PlayerPreferences: "truecolor_player_preference"). The calls without a context use the
 * application context given to init (or to attachApplication/attachActivity).
 */
public class PrefsUtil {

    public static String PREFS_NAME = "ANDROID_UTIL_CODE";

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void attachApplication(Application application) {
        init(application);
    }

    public static void attachActivity(Activity activity) {
        init(activity);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefs() {
        if (appContext == null) {
            throw new IllegalStateException("PrefsUtil.init was not called");
        }
        return getPrefs(appContext);
    }

    private static SharedPreferences getFilePrefs(String fileName) {
        if (appContext == null) {
            throw new IllegalStateException("PrefsUtil.init was not called");
        }
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    // Default file, with a context

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    // Default file, through the application context

    public static String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    // A named file, through the application context

    public static int getInt(String fileName, String key, int def) {
        return getFilePrefs(fileName).getInt(key, def);
    }

    public static void putInt(String fileName, String key, int value) {
        getFilePrefs(fileName).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String fileName, String key, boolean def) {
        return getFilePrefs(fileName).getBoolean(key, def);
    }
}
