/*
 * Holds fixed layout resource IDs, where commentLayout is the comment screen's default layout.
 */
package com.bravovio.emojikeyboard;

public final class LayoutRes2 {
    public static final int commentLayout = 2131492906;
    public static final int secondaryLayout = 2131493135;
    public static final int tertiaryLayout = 2131493170;
}
