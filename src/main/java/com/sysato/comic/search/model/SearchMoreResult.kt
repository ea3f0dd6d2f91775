/*
 * Gson model of a search response whose data key holds one SearchMoreItemResult; the private
 * searchWord has no serialized name, so Gson fills it only from a key named searchWord.
 */
package com.sysato.comic.search.model

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

data class SearchMoreResult(
        private var searchWord: String,
        @SerializedName("timestamp") var timestamp: Int,
        @SerializedName("error_code") var errorCode: Int,
        @SerializedName("message") var message: String?,
        @SerializedName("status") override var status: String?,
        @SerializedName("data") var data: SearchMoreItemResult
) : ApiResult()
