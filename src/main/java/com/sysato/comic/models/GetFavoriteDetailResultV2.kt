/*
 * Gson model for a favorite-detail response, mapping the JSON array under "data" to comicDetails.
 * comicDetails is null when the key is absent.
 */
package com.sysato.comic.models

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult
import com.sysato.comic.models.ComicDetailResult.ComicDetail

data class GetFavoriteDetailResultV2(
        @SerializedName("status") override val status: String,
        @SerializedName("message") val message: String,
        @SerializedName("timestamp") val timestamp: Int,
        @SerializedName("error_code") val errorCode: Int,
        @SerializedName("data") val comicDetails: List<ComicDetail>?) : ApiResult()
