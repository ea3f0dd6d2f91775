package com.sysato.comic.home.model

import com.google.gson.annotations.SerializedName

/**
 * The next titles of one home section (GET home/getIndexCategoryChangeNew). categoryId is set by
 * the caller to the section that was asked for.
 */
class ApiIndexCategoryChangeResult : ApiResult() {
    @SerializedName("status")
    override val status: String? = null

    @SerializedName("data")
    val data: List<CategoryChangeItem> = emptyList()

    var categoryId = 0

    /**
     * A title card as the change request sends it.
     */
    class CategoryChangeItem {
        @SerializedName("id")
        val id = 0

        @SerializedName("type")
        val type = 0

        @SerializedName("title")
        val title: String? = null

        @SerializedName("sub_title")
        val subTitle: String? = null

        @SerializedName("image_url")
        val imageUrl: String? = null

        @SerializedName("action_url")
        val actionUrl: String? = null

        @SerializedName("tags")
        val tags: String? = null

        @SerializedName("show_str")
        val showStr: String? = null

        @SerializedName("description")
        val description: String? = null

        @SerializedName("subscript")
        val subscript: HomeContentItem.Subscript? = null
    }
}

/**
 * The card as the home lists show it.
 */
fun ApiIndexCategoryChangeResult.CategoryChangeItem.toHomeContentItem(): HomeContentItem {
    val source = this
    return HomeContentItem(source.subscript).apply {
        id = source.id
        type = source.type
        title = source.title
        subTitle = source.subTitle
        imageUrl = source.imageUrl
        actionUrl = source.actionUrl
        tags = source.tags
        showStr = source.showStr
        description = source.description
    }
}
