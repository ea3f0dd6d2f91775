/*
 * Holds one layout resource id as an int constant for resource lookup.
 */
package com.bravovio.account;

public final class LayoutRes2 {
    public static final int resId = 2131558414;
}
