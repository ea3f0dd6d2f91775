package com.bravovio.account;

import com.book.fiction.R;

/**
 * Colour ids of the account authorization screens.
 */
public final class AccountColors {
    public static final int colorSelected = R.color.manka_black;

    private AccountColors() {
    }
}
