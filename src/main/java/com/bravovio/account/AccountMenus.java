package com.bravovio.account;

import com.book.fiction.R;

/**
 * Menu id of the account authorization screens.
 */
public final class AccountMenus {
    public static final int RES_ID = R.menu.account_authorize;

    private AccountMenus() {
    }
}
