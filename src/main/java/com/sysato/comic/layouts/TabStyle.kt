/*
 * Pairs unselected and selected text size, colour and weight; the two styles differ only in
 * selected colour.
 */
package com.sysato.comic.layouts

enum class TabStyle(val normalSize: TextSize, val selectedSize: TextSize, val normalColor: TabColor,
                    val selectedColor: TabColor, val normalBold: Boolean, val selectedBold: Boolean) {
    STYLE_BLACK(TextSize.SIZE_16, TextSize.SIZE_18, TabColor.COLOR_B2B2B2, TabColor.COLOR_2D2D2D, false, true),
    STYLE_WHITE(TextSize.SIZE_16, TextSize.SIZE_18, TabColor.COLOR_B2B2B2, TabColor.COLOR_FFFFFF, false, true);
}
