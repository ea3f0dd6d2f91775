/*
 * Holds string ids for ad countdown and skip text. Four lettered values are assigned in the static
 * block, so they are not inlined, and four come from generated R.
 */
package com.bravovio.ad;

import com.book.fiction.R;

public final class StringResIds {
    public static final int stringIdA;
    public static final int stringIdB;
    public static final int stringIdC;
    public static final int stringIdD;
    public static final int countdown = R.string.ad_countdown;
    public static final int countdownFormat = R.string.ad_countdown_format;
    public static final int skip = R.string.ad_skip;
    public static final int skipCountdown = R.string.ad_skip_countdown;

    static {
        stringIdA = 2131755042;
        stringIdB = 2131755043;
        stringIdC = 2131755049;
        stringIdD = 2131755050;
    }
}
