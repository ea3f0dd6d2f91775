package com.sysato.comic.category.model

import com.google.gson.annotations.SerializedName

/**
 * One top category.
 */
class CategoryItem {
    @SerializedName("id")
    val id = 0

    @SerializedName("name")
    val name: String? = null
}
