/*
 * Applies the app's brightness setting to a window, either returning control to the system or
 * setting the stored level; a null window is ignored.
 */
package com.sysato.comic.logics;

import android.view.Window;

import app.selection.ScreenBrightness;

public class WindowHelper {
    public static void applyWindowStyle(Window win) {
        if (win == null) {
            return;
        }
        if (PrefsHelper.isFollowSystemBrightness(win.getContext())) {
            ScreenBrightness.resetBrightness(win);
        } else {
            ScreenBrightness.setBrightness(win, PrefsHelper.getApplicationBrightness(win.getContext()));
        }
    }

    /**
     * Sets the given brightness directly, bypassing the stored follow-system preference.
     */
    public static void applyWindowColor(Window win, int brightness) {
        if (win != null) {
            ScreenBrightness.setBrightness(win, brightness);
        }
    }
}
