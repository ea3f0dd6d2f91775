/*
 * Gson model for one titled, typed group of search items.
 */
package com.sysato.comic.search.model

import com.google.gson.annotations.SerializedName

/**
 * Fields are nullable because Gson leaves missing JSON keys null.
 */
data class SearchItemResult(
    @SerializedName("title")
    val title: String?,
    @SerializedName("type")
    val type: Int?,
    @SerializedName("data")
    val data: List<SearchItem>?
)
