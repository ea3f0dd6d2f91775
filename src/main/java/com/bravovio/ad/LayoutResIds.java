/*
 * Holds layout ids for ad screens. Four fixed integers are assigned in the static initializer, so
 * they are not compile-time constants and users read them at run time; four come from generated R.
 */
package com.bravovio.ad;

import com.book.fiction.R;

public final class LayoutResIds {
    public static final int layoutIdA;
    public static final int layoutIdB;
    public static final int layoutIdC;
    public static final int layoutIdD;
    public static final int adTransition = R.layout.ad_transition;
    public static final int ipEntranceLayout = R.layout.ad_ip_entrance;
    public static final int nativePrimaryLayout = R.layout.ad_native_primary;
    public static final int nativeSecondaryLayout = R.layout.ad_native_secondary;

    static {
        layoutIdA = 2131492892;
        layoutIdB = 2131493167;
        layoutIdC = 2131493174;
        layoutIdD = 2131493175;
    }

}
