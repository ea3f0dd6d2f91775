/*
 * Keeps the account string in one shared-preferences key per app, and reads another app's value by
 * opening that package's context. AccountManager uses it only below Android M.
 */
package com.bravovio.account;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bravovio.account.util.PreferenceUtils;

class PreferencesAccountStore extends AccountStore {

    private static String PREFS_NAME = "QxAccountSharedPreferences";
    private static String PREF_KEY = "preference_account_key";

    private static Context getPackageContext(Context context, String packageName) {
        Context packageContext = null;
        try {

            // Returns null when the package is not installed; CONTEXT_IGNORE_SECURITY is what
            // allows opening another app's context.
            packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);

        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return packageContext;
    }

    @Override
    protected void clearAccounts(Context context) {
        // Clears only this app's key; other apps' preferences are untouched.
        PreferenceUtils.clearString(context, PREFS_NAME, PREF_KEY);
    }

    @Override
    protected String readValue(Context context, String packageName) {

        Context packageContext = getPackageContext(context, packageName);
        if (packageContext == null) {
            return null;
        }
        // A missing key yields an empty string, and a missing package yields null.
        return PreferenceUtils.getString2(packageContext, PREFS_NAME, PREF_KEY, "");
    }

    @Override
    protected void writeValue(Context context, String accountJson) {

        PreferenceUtils.putString(context, PREFS_NAME, PREF_KEY, accountJson);
    }
}
