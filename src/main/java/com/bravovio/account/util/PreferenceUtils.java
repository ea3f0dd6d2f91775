/*
 * Reads and writes string values in a named SharedPreferences file that is opened in private,
 * multi-process mode on every call.
 */
package com.bravovio.account.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    public static String getString2(Context context, String prefName, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return pref.getString(key, defaultValue);
    }

    /**
     * The key keeps an empty value instead of being removed, so a later getString2 returns "" and
     * not the caller's default.
     */
    public static void clearString(Context context, String prefName, String key) {
        putString(context, prefName, key, "");
    }

    public static boolean putString(Context context, String prefName, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        return editor.commit();
    }
}
