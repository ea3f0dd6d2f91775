package com.sysato.comic.category.model

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

/**
 * The tags of one category (GET special/getTags).
 */
class CategoryFragmentResult : ApiResult() {
    @SerializedName("status")
    override val status: String? = null

    @SerializedName("data")
    val data: List<CategoryFragmentItem> = emptyList()
}
