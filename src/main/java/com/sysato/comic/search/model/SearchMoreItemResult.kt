/*
 * Gson model for a list of search items plus a count.
 */
package com.sysato.comic.search.model

import com.google.gson.annotations.SerializedName

/**
 * The count keeps the JSON key total_count as its Kotlin name.
 */
data class SearchMoreItemResult(
    @SerializedName("data")
    val data: List<SearchItem>?,
    @SerializedName("total_count")
    val total_count: Int?
)
