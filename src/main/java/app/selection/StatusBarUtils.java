/*
 * Reads the status bar height and makes the status bar see-through so activity content can draw
 * beneath it.
 */
package app.selection;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {
    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in whole pixels.
     */
    public static int getStatusBarHeight(Activity a) {
        Resources resources = a.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelOffset(resourceId);
    }

    /**
     * From Lollipop on, the layout extends under the status bar and the window paints the bar
     * transparent. On KitKat only the translucent flag is available, and older versions are left
     * unchanged.
     */
    public static void setTransparentStatusBar(Activity a) {
        Window window = a.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
            ViewGroup decor = (ViewGroup) window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // 0x80000000
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 19
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 0x04000000
        }
    }
}
