/*
 * Gson model for a cloud favorites response: the shared ApiResult fields plus an optional data
 * payload, null when the JSON has no "data".
 */
package com.sysato.comic.models

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

data class CloudFavoriteResultV2(
    @SerializedName("status") override val status: String,
    @SerializedName("message") override val message: String,
    @SerializedName("timestamp") override val timestamp: Int,
    @SerializedName("error_code") override val errorCode: Int,
    @SerializedName("data") val data: CloudFavoriteData?
) : ApiResult()
