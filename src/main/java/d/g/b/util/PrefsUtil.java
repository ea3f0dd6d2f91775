/*
 * Reads and writes string values in a private SharedPreferences file named by PREFS_NAME; every
 * call looks the file up again through the Context.
 */
package d.g.b.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    public static String PREFS_NAME = "ANDROID_UTIL_CODE";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Returns null when the key is absent.
        return getStringWithDefault(context, key, null);
    }

    public static String getStringWithDefault(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static boolean putString(Context context, String key, String val) {
        // commit writes synchronously and returns whether the write succeeded.
        return getPrefs(context).edit().putString(key, val).commit();
    }

}
