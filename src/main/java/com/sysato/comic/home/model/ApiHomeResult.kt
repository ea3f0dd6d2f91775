package com.sysato.comic.home.model

import com.google.gson.annotations.SerializedName

/**
 * The sections of one home category (GET home/index). categoryId is set by the caller to the
 * category that was asked for.
 */
class ApiHomeResult : ApiResult() {
    @SerializedName("status")
    override val status: String? = null

    @SerializedName("data")
    val data: List<HomeItem> = emptyList()

    @SerializedName("category_id")
    var categoryId = 0

    override fun toString(): String {
        return "ApiHomeResult(status=$status, categoryId=$categoryId, data=${data.size})"
    }
}
