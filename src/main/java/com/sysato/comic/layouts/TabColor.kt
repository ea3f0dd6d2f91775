/*
 * Named tab text colours as hex strings, parsed by FictionTabLayout.
 */
package com.sysato.comic.layouts

enum class TabColor(val hex: String) {
    COLOR_2D2D2D("#2d2d2d"),
    COLOR_818181("#818181"),
    COLOR_B2B2B2("#B2B2B2"),
    COLOR_FFFFFF("#ffffff");
}
