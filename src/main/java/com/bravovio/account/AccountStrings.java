package com.bravovio.account;

import com.book.fiction.R;

/**
 * String ids of the account authorization screens.
 */
public final class AccountStrings {
    public static final int TITLE = R.string.account_authorize_title;
    public static final int MESSAGE_AUTHORIZE = R.string.account_authorizing;
    public static final int loading = R.string.account_loading;
    public static final int authorizeFailed = R.string.account_authorize_failed;
    public static final int authorizeFailedText = R.string.account_authorize_failed;
    public static final int authorizeTitle = R.string.account_authorize_app;
    public static final int appNameFormat = R.string.account_app_name_format;
    public static final int accountIdFormat = R.string.account_id_format;
    public static final int titleFormat = R.string.account_id_format;
    public static final int subtitleFormat = R.string.account_authorize_app;
    public static final int noAccountText = R.string.account_no_account;
    public static final int noAccountAvailable = R.string.account_no_account;
    public static final int addAppText = R.string.account_add_app;
    public static final int mainTitle = R.string.account_authorize_title;
    public static final int buttonText = R.string.account_authorize_button;
    public static final int leftStationLabel = R.string.account_station_phone;
    public static final int rightStationLabel = R.string.account_station_tv;

    private AccountStrings() {
    }
}
