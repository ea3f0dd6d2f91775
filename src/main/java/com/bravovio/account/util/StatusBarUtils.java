/*
 * Tints the status bar with a darkened version of a given color. On API 21 and later the window's
 * own status bar color is set. On API 19 and 20 the bar is made translucent and a StatusBarView of
 * status-bar height is drawn behind it, and the content is then padded so it stays below the bar.
 * Below API 19 nothing changes.
 */
package com.bravovio.account.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;

public class StatusBarUtils {

    /**
     * Darkens each RGB channel by the factor 1 - alpha/255, rounds it, and forces full opacity.
     * The input color's own alpha byte is ignored. For example, alpha 112 gives a factor of about
     * 0.561, so a red channel of 200 becomes 112.
     */
    private static int blendWithAlpha(@ColorInt int color, int alpha) {
        float a = 1.0f - alpha / 255.0f;
        return (int) (255 << 24)
                | ((int) ((((color >> 16) & 0xFF) * a) + 0.5) << 16)
                | ((int) ((((color >> 8) & 0xFF) * a) + 0.5) << 8)
                | (int) (((color & 0xFF) * a) + 0.5);
    }

    private static StatusBarView createStatusBarView(Activity activity, @ColorInt int color, int alpha) {
        StatusBarView statusBarView = new StatusBarView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        statusBarView.setLayoutParams(params);
        statusBarView.setBackgroundColor(blendWithAlpha(color, alpha));
        return statusBarView;
    }

    private static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name. getIdentifier returns 0 when no such resource
        // exists.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    public static void setStatusBarColor2(Activity activity, @ColorInt int color) {
        // Uses 112 as the darkening alpha, which keeps roughly 56 percent of each channel.
        setStatusBarColorWithAlpha(activity, color, 112);
    }

    public static void setStatusBarColorWithAlpha(Activity activity, @ColorInt int color, int alpha) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are
            // both needed before setStatusBarColor takes effect.
            activity.getWindow().setStatusBarColor(blendWithAlpha(color, alpha));
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
            int count = contentView.getChildCount();
            // Reusing the backing view when it is already the decor view's last child stops
            // repeated calls from stacking more views.
            if (count > 0 && contentView.getChildAt(count - 1) instanceof StatusBarView) {
                contentView.getChildAt(count - 1).setBackgroundColor(blendWithAlpha(color, alpha));
            } else {
                contentView.addView(createStatusBarView(activity, color, alpha));
            }

            adjustContentLayout(activity);
        }
    }

    /**
     * Only reached from the API 19–20 branch. It makes each direct ViewGroup child of the content
     * frame fit system windows, so its padding keeps it clear of the translucent bar.
     */
    private static void adjustContentLayout(Activity activity) {
        ViewGroup rootLayout = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0, count = rootLayout.getChildCount(); i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof ViewGroup) {
                if (Build.VERSION.SDK_INT >= 14) {
                    child.setFitsSystemWindows(true);
                }

                ((ViewGroup) child).setClipToPadding(true);
            }
        }
    }
}
