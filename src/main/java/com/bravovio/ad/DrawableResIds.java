/*
 * Holds drawable ids and one dimension id for ad views: three fixed integers set in the static
 * block and one from generated R.
 */
package com.bravovio.ad;

import com.book.fiction.R;

public final class DrawableResIds {
    public static final int drawableIdA;
    public static final int drawableIdB;
    public static final int drawableIdC;
    public static final int avatarTitleOverlap = R.dimen.ad_avatar_title_overlap;
    
    static {
        drawableIdA = 2131165265;
        drawableIdB = 2131165266;
        drawableIdC = 2131165821;
    }
    
}
