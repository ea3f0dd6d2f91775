/*
 * Integer resource ids for the screen layout and the inflated layouts for app cells and suggestion
 * rows.
 */
package com.bravovio.family;

public final class LayoutRes2 {
	public static final int familyLayout = 2131493246;
	public static final int appItemLayout = 2131493247;
	public static final int suggestionLayout = 2131493248;
}
