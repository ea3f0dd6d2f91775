/*
 * Color resource ids kept as int constants; AuthorizeListFragment uses colorSelected and
 * colorUnselected for row text.
 */
package com.bravovio.account;

public final class ColorRes {
	public static final int colorUnselected = 2131099705;
	public static final int colorBorder = 2131099999;
	public static final int colorHighlight = 2131100122;
	public static final int colorSelected = 2131100153;
}
