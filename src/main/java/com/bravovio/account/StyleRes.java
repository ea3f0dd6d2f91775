/*
 * Holds one style resource id as an int constant for resource lookup.
 */
package com.bravovio.account;

public final class StyleRes {
    public static final int resId = 2131820780;
}
