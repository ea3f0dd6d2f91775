package com.bravovio.account;

import com.book.fiction.R;

/**
 * Layout ids of the account authorization screens.
 */
public final class AccountLayouts {
    public static final int ACTIVITY_LAYOUT = R.layout.account_activity_authorize;
    public static final int accountPage = R.layout.account_page;
    public static final int accountSettings = R.layout.account_settings;
    public static final int fragmentAccountList = R.layout.account_fragment_list;
    public static final int dialogMessage = R.layout.account_dialog_message;
    public static final int itemAppName = R.layout.account_item_app_name;
    public static final int itemAppIcon = R.layout.account_item_app_icon;
    public static final int itemAccountTitle = R.layout.account_item_title;
    public static final int nameItem = R.layout.account_item_name;
    public static final int layout_account_tag = R.layout.account_tag;
    public static final int layout_account_single_content = R.layout.account_single_content;
    public static final int layout_new_account_single_header = R.layout.account_single_header;
    public static final int layout_tv_station_authorize_item = R.layout.account_station_item;

    private AccountLayouts() {
    }
}
