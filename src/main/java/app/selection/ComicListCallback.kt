/*
 * Receives the list of ComicDetail entries once a load finishes.
 */
package app.selection

import com.sysato.comic.models.ComicDetailResult.ComicDetail

interface ComicListCallback {

    fun onResult(comicDetailList: ArrayList<ComicDetail>)
}
