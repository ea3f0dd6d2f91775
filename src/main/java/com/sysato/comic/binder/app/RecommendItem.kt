package com.sysato.comic.binder.app

import com.google.gson.annotations.SerializedName

/**
 * A title offered to a new user. isSelected is the user's pick on the screen; it is not part of
 * the response.
 */
class RecommendItem {
    @SerializedName("id")
    val id = 0

    @SerializedName("name")
    val name: String? = null

    @SerializedName("cover")
    val cover: String? = null

    @SerializedName("author")
    val author: String? = null

    @SerializedName("status")
    val status = 0

    @SerializedName("tag")
    val tag: String? = null

    @SerializedName("intro")
    val intro: String? = null

    @SerializedName("last_chapter")
    val lastChapter: String? = null

    @SerializedName("update_time")
    val updateTime = 0L

    @Transient
    var isSelected = false
}
