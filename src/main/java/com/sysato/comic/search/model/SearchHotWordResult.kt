/*
 * Gson model of a hot-word response whose data key holds a plain list of words; status overrides
 * the property declared on ApiResult.
 */
package com.sysato.comic.search.model

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

data class SearchHotWordResult(
        @SerializedName("timestamp") var timestamp: Int,
        @SerializedName("error_code") var errorCode: Int,
        @SerializedName("message") var message: String?,
        @SerializedName("status") override var status: String?,
        @SerializedName("data") var words: List<String>
) : ApiResult()
