/*
 * Creates and detects home-screen shortcuts through the launcher's public interfaces. addShortcut
 * broadcasts the INSTALL_SHORTCUT action, carrying a view intent for the URL as its target.
 * hasShortcut queries the launcher's favorites content provider for a row whose title matches. The
 * two methods are linked only by the title string.
 */
package com.bravovio.webview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

/** 桌面快捷方式 */
class ShortcutHelper {

    static void addShortcut(Context context, String title, Bitmap icon, String url) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // Asks the launcher not to create a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setData(Uri.parse(url));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        context.sendBroadcast(shortcut);
    }

    /** 获取桌面快捷方式是否存在 */
    static boolean hasShortcut(Context context, String title) {
        boolean has = false;
        String url;
        // API levels below 8 use the older launcher settings authority; later levels use the
        // launcher2 authority.
        if (Build.VERSION.SDK_INT < 8) {
            url = "content://com.android.launcher.settings/favorites?notify=false";
        } else {
            url = "content://com.android.launcher2.settings/favorites?notify=false";
        }
        final Uri CONTENT_URI = Uri.parse(url);
        // 进行一次数据的查找
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                new String[] {"title", "iconResource"}, "title=?",
                new String[] {title}, null);
        // A null cursor, meaning the provider did not answer, counts as no shortcut. Any matching
        // row, including several rows with the same title, counts as present.
        if (cursor != null && cursor.getCount() > 0) {
            has = true;
        }
        if (cursor != null) {
            // The cursor is closed on every path that gets one, before the result is returned.
            cursor.close();
            cursor = null;
        }
        return has;
    }

}
