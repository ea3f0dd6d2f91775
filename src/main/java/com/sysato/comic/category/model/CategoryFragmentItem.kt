package com.sysato.comic.category.model

import com.google.gson.annotations.SerializedName

/**
 * One tag of a category, shown as a cover with its name.
 */
class CategoryFragmentItem {
    @SerializedName("id")
    val id = 0

    @SerializedName("name")
    val name: String? = null

    @SerializedName("image_url")
    val imageUrl: String? = null
}
