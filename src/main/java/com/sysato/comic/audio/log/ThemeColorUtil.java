/*
 * Reads a color attribute from the theme declared for the calling app's own package. It falls back
 * to defaultColor when that theme does not define the attribute.
 */
package com.sysato.comic.audio.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ThemeColorUtil {

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        int themeColor = 0;
        String packageName = context.getPackageName();
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext.setTheme(applicationInfo.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[]{attr});
            themeColor = ta.getColor(0, defaultColor);
            // recycle hands the TypedArray back to the framework for reuse, so it must not be read
            // after this.
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return themeColor;
    }
}
