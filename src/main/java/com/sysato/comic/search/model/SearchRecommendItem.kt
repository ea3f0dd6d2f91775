/*
 * Gson model for one recommended search entry, mapping snake_case JSON keys such as img_url and
 * action_url to camelCase properties.
 */
package com.sysato.comic.search.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle any key the JSON omits; tags arrives as a single
 * string, and subscript is a nested object parsed by Gson.
 */
data class SearchRecommendItem(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("type")
    val type: Int?,
    @SerializedName("sub_title")
    val subTitle: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("img_url")
    val imageUrl: String?,
    @SerializedName("action_url")
    val actionUrl: String?,
    @SerializedName("tags")
    val tags: String?,

    @SerializedName("show_str")
    val showStr: String?,

    @SerializedName("description")
    val description: String?,

    @SerializedName("subscript")
    val subscript: Subscript?
)
