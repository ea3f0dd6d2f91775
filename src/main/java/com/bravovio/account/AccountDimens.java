package com.bravovio.account;

import com.book.fiction.R;

/**
 * Dimension ids of the account authorization screens.
 */
public final class AccountDimens {
    public static final int spacing_small = R.dimen.account_spacing_small;
    public static final int spacing_normal = R.dimen.account_spacing_normal;
    public static final int spacing_medium = R.dimen.account_spacing_medium;
    public static final int spacing_large = R.dimen.account_spacing_large;
    public static final int spacing_x_large = R.dimen.account_spacing_x_large;
    public static final int spacing_xx_large = R.dimen.account_spacing_xx_large;
    public static final int one_dp_upper = R.dimen.account_one_dp;
    public static final int md_dialog_frame_margin = R.dimen.account_dialog_frame_margin;
    public static final int layout_activity_horizontal_margin = R.dimen.account_activity_horizontal_margin;
    public static final int abc_action_bar_default_height_material = R.dimen.abc_action_bar_default_height_material;

    private AccountDimens() {
    }
}
