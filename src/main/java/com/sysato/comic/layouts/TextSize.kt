/*
 * Tab text sizes, which FictionTabLayout applies as scaled sp.
 */
package com.sysato.comic.layouts

enum class TextSize(val size: Int) {
    SIZE_18(18),
    SIZE_16(16);
}
