package com.sysato.comic.home.model

import com.google.gson.annotations.SerializedName

/**
 * One title card inside a home section. An empty actionUrl means the link is built from id and
 * type. subscript is the corner badge, null when the card has none.
 */
class HomeContentItem(
    @SerializedName("subscript")
    val subscript: Subscript? = null
) {
    @SerializedName("id")
    var id = 0

    @SerializedName("type")
    var type = 0

    @SerializedName("title")
    var title: String? = null

    @SerializedName("sub_title")
    var subTitle: String? = null

    @SerializedName("image_url")
    var imageUrl: String? = null

    @SerializedName("action_url")
    var actionUrl: String? = null

    @SerializedName("tags")
    var tags: String? = null

    @SerializedName("show_str")
    var showStr: String? = null

    @SerializedName("description")
    var description: String? = null

    /**
     * The JSON key "words" fills text.
     */
    class Subscript {
        @SerializedName("color")
        val color: String = ""

        @SerializedName("words")
        val text: String = ""
    }
}
