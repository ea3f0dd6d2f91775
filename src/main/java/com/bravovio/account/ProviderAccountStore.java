/*
 * Keeps the account string in row _id=1 of each app's QxAccountProvider, whose URI is built from a
 * package name. Writes and clears update this app's own row, and reads query the provider of any
 * package.
 */
package com.bravovio.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class ProviderAccountStore extends AccountStore {

    private void updateProvider(Context context, String json) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", json);
        try {
            // Only updates the existing row and never inserts one; any exception, such as a
            // missing provider, is swallowed.
            resolver.update(QxAccountProvider.getContentUri(context.getPackageName()), values, "_id=1", null);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void clearAccounts(Context context) {
        // Clearing stores an empty string rather than deleting the row.
        updateProvider(context, "");
    }

    @Override
    protected String readValue(Context context, String packageName) {


        Uri uri = QxAccountProvider.getContentUri(packageName);
        Cursor c = null;
        try {
            // A failed query leaves the cursor null, so the method returns null.
            c = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            // ignore
        }
        String json = null;
        if (c != null) {
            if (c.moveToFirst()) {
                // Takes column index 1 of the first row; an empty cursor yields null.
                json = c.getString(1);
            }
            c.close();
        }
        return json;
    }

    @Override
    protected void writeValue(Context context, String accountJson) {
        updateProvider(context, accountJson);
    }

}
