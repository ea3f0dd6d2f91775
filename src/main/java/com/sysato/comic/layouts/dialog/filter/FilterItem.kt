/*
 * One filter group from the response: a title plus its options, which FilterDialog turns into a
 * title row followed by option cells.
 */
package com.sysato.comic.layouts.dialog.filter

import com.google.gson.annotations.SerializedName

class FilterItem {
    @SerializedName("title")
    private var title: String? = null

    @SerializedName("conditions")
    private var conditions: List<FilterCondition> = emptyList()

    fun getConditions(): List<FilterCondition> {
        return conditions
    }

    fun getTitle(): String? {
        return title
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterItem) return false

        if (title != other.title) return false
        // List equality compares the options element by element with FilterCondition.equals, so
        // their selected flags affect the result.
        if (conditions != other.conditions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        // Gson may leave the list null
        result = 31 * result + (conditions?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FilterItem(title=$title, conditions=$conditions)"
    }
}
