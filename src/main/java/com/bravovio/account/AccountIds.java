package com.bravovio.account;

import com.book.fiction.R;

/**
 * View ids of the account authorization screens.
 */
public final class AccountIds {
    public static final int CONTAINER = R.id.account_container;
    public static final int TOOLBAR = R.id.account_toolbar;
    public static final int CANCEL = R.id.account_menu_cancel;
    public static final int title_text = R.id.account_title_text;
    public static final int subtitle_text = R.id.account_subtitle_text;
    public static final int avatar_image = R.id.account_avatar_image;
    public static final int titleId = R.id.account_item_title;
    public static final int tag_flow_layout = R.id.account_tag_flow_layout;
    public static final int settingsStationItem = R.id.account_settings_station_item;
    public static final int settingsRightImage = R.id.account_settings_right_image;
    public static final int settingsList = R.id.account_settings_list;
    public static final int settingsLeftImage = R.id.account_settings_left_image;
    public static final int settingsDividerTop = R.id.account_settings_divider_top;
    public static final int settingsDividerBottom = R.id.account_settings_divider_bottom;
    public static final int recyclerView = R.id.account_recycler_view;
    public static final int pageTitle = R.id.account_page_title;
    public static final int pageSubtitle = R.id.account_page_subtitle;
    public static final int pageList = R.id.account_page_list;
    public static final int pageHeader = R.id.account_page_header;
    public static final int pageFooter = R.id.account_page_footer;
    public static final int name_text = R.id.account_name_text_view;
    public static final int message = R.id.account_message;
    public static final int item_label = R.id.account_item_label;
    public static final int item_icon = R.id.account_item_icon;
    public static final int footer_text = R.id.account_footer_text;
    public static final int divider = R.id.account_divider;
    public static final int appName = R.id.account_app_name;
    public static final int account_name_text = R.id.account_name_text;
    public static final int account_list = R.id.account_list;

    private AccountIds() {
    }
}
