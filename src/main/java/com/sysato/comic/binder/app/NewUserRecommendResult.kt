/*
 * Gson maps the JSON keys timestamp, error_code, message, status and data onto this response, with
 * status overriding ApiResult's.
 */
package com.sysato.comic.binder.app

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

data class NewUserRecommendResult (
        @SerializedName("timestamp") val timestamp: Int,
        @SerializedName("error_code") val errorCode: Int,
        @SerializedName("message") val message: String?,
        @SerializedName("status") override val status: String?,
        @SerializedName("data") val data: List<RecommendItem>?
): ApiResult()
