/*
 * Gson model of one interest entry with an id, a title and a checked flag, compared and hashed by
 * all three.
 */
package com.sysato.comic.layouts.dialog.interest

import com.google.gson.annotations.SerializedName

class InterestItem {
    @SerializedName("id")
    val id = 0

    @SerializedName("title")
    val title = ""

    /**
     * This is the only mutable field, and equals and hashCode both read it, so an item's hash
     * changes when it is toggled.
     */
    @SerializedName("checked")
    var isChecked = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is InterestItem) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (isChecked != other.isChecked) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + (if (isChecked) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "InterestItem(id=$id, title=$title, checked=$isChecked)"
    }
}
