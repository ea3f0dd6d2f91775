/*
 * Groups search results by media kind, with one optional slot each for books, comics, videos and
 * audio.
 */
package com.sysato.comic.search.model

/**
 * Has no Gson annotations; type defaults to 0 and each slot stays null until it is set.
 */
data class SearchTypeMoreResult(
    var type: Int = 0,
    //书籍
    var bookResult: SearchMoreResult?=null,
    //漫画
    var comicResult: SearchMoreResult?=null,
    //视频
    var videoResult: SearchMoreResult?=null,
    //音频
    var audioResult: SearchMoreResult?=null
) {
}
