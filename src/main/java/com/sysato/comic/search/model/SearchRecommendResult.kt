package com.sysato.comic.search.model

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

/**
 * Gson model of a recommendation response: data maps to a list of SearchRecommendItem, next to the
 * timestamp, error code, message and status fields.
 */
data class SearchRecommendResult(
        @SerializedName("timestamp") var timestamp: Int,
        @SerializedName("error_code") var errorCode: Int,
        @SerializedName("message") var message: String?,
        @SerializedName("status") override var status: String?,
        @SerializedName("data") var recommendItem: List<SearchRecommendItem>
) : ApiResult()
