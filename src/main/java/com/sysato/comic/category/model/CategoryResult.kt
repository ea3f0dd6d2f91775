package com.sysato.comic.category.model

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

/**
 * All top categories (GET special/category), one tab each.
 */
class CategoryResult : ApiResult() {
    @SerializedName("status")
    override val status: String? = null

    @SerializedName("data")
    val data: List<CategoryItem> = emptyList()
}
