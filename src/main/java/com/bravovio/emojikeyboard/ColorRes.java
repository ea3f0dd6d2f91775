/*
 * Holds the color resource ID used for the comment screen's tab indicator.
 */
package com.bravovio.emojikeyboard;

public final class ColorRes {
    public static final int tabIndicatorColor = 2131100080;
}
