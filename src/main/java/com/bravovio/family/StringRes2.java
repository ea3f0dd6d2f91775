/*
 * Integer string ids for the suggestion title format and the placeholder cell's label.
 */
package com.bravovio.family;

public final class StringRes2 {
	public static final int suggestionTitleFormat = 2131755894;
	public static final int unknownAppName = 2131755896;
}
