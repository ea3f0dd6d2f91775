package com.bravovio.ad;

import com.book.fiction.R;

/**
 * Drawables of the ad views.
 */
public final class AdDrawables {
    public static final int avatarPlaceholder = R.drawable.person_head_image_none;
    public static final int closeIcon = R.drawable.ic_close;
    public static final int countdownBackground = R.drawable.ad_countdown_background;
    public static final int skipBackground = R.drawable.ad_skip_background;
}
