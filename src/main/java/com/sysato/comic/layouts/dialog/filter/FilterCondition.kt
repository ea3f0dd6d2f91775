/*
 * Holds one selectable filter option mapped by Gson from title and filter_id. Its selected flag is
 * set by FilterDialog from the ids the user has chosen, and the option delegate reports the id
 * back when toggled.
 */
package com.sysato.comic.layouts.dialog.filter

import com.google.gson.annotations.SerializedName

class FilterCondition {
    fun getFilterId(): Int {
        return filterId
    }

    fun isSelected(): Boolean {
        return selected
    }

    fun getTitle(): String? {
        return title
    }

    fun setSelected(state: Boolean) {
        selected = state
    }

    @SerializedName("title")
    private var title: String? = null

    @SerializedName("filter_id")
    private var filterId = 0

    private var selected: Boolean = false

    /**
     * Equality includes the selected flag, so the same option before and after toggling compares
     * unequal and hashes differently.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterCondition) return false

        if (selected != other.selected) return false
        if (title != other.title) return false
        if (filterId != other.filterId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (selected) 1 else 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + filterId
        return result
    }

    override fun toString(): String {
        return "FilterItemConditions(" +
                "selected=$selected, " +
                "title=$title, " +
                "filter_id=$filterId)"
    }
}
