/*
 * Groups recommendation results by media kind, with the same shape as SearchTypeMoreResult: one
 * nullable slot per kind.
 */
package com.sysato.comic.search.model

/**
 * All properties are var with defaults, so an empty instance can be created first and then filled
 * in step by step.
 */
data class SearchTypeRecommendResult(
    var type: Int = 0,
    //书籍
    var bookRecommend: SearchRecommendResult?=null,
    //漫画
    var comicRecommend: SearchRecommendResult?=null,
    //视频
    var videoRecommend: SearchRecommendResult?=null,
    //音频
    var audioRecommend: SearchRecommendResult?=null
)
