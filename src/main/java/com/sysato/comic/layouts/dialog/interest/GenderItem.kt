/*
 * A selectable gender entry in which code 0 reads as male, 1 as female, and any other code as
 * neither.
 */
package com.sysato.comic.layouts.dialog.interest

class GenderItem constructor(var isChecked: Boolean = false, val gender: Int) {
    val isFemale: Boolean
        get() = 1 == gender
    val isMale: Boolean
        get() = gender == 0
}
