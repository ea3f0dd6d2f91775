package com.sysato.comic.home.model

import com.google.gson.annotations.SerializedName

/**
 * One section of a home category page. type picks the binder (1 banner, 2 poster menu, 3 list,
 * 4 two columns, 5 three columns, 6 linear, 7 cover header); categoryId names the section when its
 * next page is asked for, and page counts the pages shown.
 */
class HomeItem {
    @SerializedName("type")
    val type = 0

    @SerializedName("title")
    val title: String? = null

    @SerializedName("category_id")
    val categoryId = 0

    @SerializedName("page")
    var page = 0

    @SerializedName("more_url")
    val moreLink: String? = null

    /**
     * True when the section shows the button that swaps in its next titles.
     */
    @SerializedName("take_turns")
    val isTakeTurns = false

    @SerializedName("data")
    var data: List<HomeContentItem> = emptyList()
}
