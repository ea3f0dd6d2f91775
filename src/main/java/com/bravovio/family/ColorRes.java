/*
 * Integer resource ids for the two label text colors used by item views.
 */
package com.bravovio.family;

public final class ColorRes {
	public static final int primaryTextColor = 2131100038;
	public static final int mutedTextColor = 2131100039;
}
