/*
 * Integer drawable resource ids for the back button and for the app and suggestion image
 * placeholders.
 */
package com.bravovio.family;

public final class DrawableRes2 {
	public static final int backIcon = 2131231703;
	public static final int placeholderIcon = 2131231707;
	public static final int suggestionPlaceholder = 2131231708;
}
