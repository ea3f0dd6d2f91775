package com.bravovio.account;

import com.book.fiction.R;

/**
 * Elevation dimension ids of the account screens' animations.
 */
public final class AdStatsReporter {
    public static final int ELEVATION_SHRINK = R.dimen.account_elevation_shrink;
    public static final int ELEVATION_POP = R.dimen.account_elevation_pop;

    private AdStatsReporter() {
    }
}
