package com.bravovio.account;

import com.book.fiction.R;

/**
 * Drawable ids of the account authorization screens.
 */
public final class AccountDrawables {
    public static final int defaultAvatar = R.drawable.person_head_image_none;
    public static final int stationIcon = android.R.drawable.ic_menu_add;
    public static final int leftStationIcon = android.R.drawable.ic_menu_call;
    public static final int rightStationIcon = android.R.drawable.ic_menu_slideshow;
    public static final int profileBackground = R.color.white;
    public static final int mainPanelBackground = R.color.white;
    public static final int listBackground = R.color.white;
    public static final int buttonBackground = R.color.manka_green;

    private AccountDrawables() {
    }
}
