/*
 * Fetches home-page data through ApiService and turns each response into a Result. Each public
 * loader hands a private request function and a label to safeCall. The request function returns
 * Success when the body reports isSuccess, and otherwise a Failure holding an IOException.
 */
package app.home

import com.sysato.comic.home.model.ApiHomeResult
import com.sysato.comic.home.model.ApiIndexCategoryChangeResult

import app.home.state.Result

import app.newhome.adapter.safeCall

import java.io.IOException

/**
 * Repository module for handling data operations.
 */
class HomeRepository(
    private val apiService: ApiService
) {

    /**
     * Requests one page of an index category; the outcome is wrapped in a [Result].
     */
    suspend fun loadIndexCategoryChange(categoryId: Int, page: Int, gender: Int) = safeCall({
        requestIndexCategoryChange(categoryId, page, gender)
    }, "getIndexCategoryChange")

    suspend fun loadHomeData(categoryId: Int, sexTag: Int) = safeCall({ requestHomeData(categoryId, sexTag) },
        "refreshHomeData Error")

    private suspend fun requestIndexCategoryChange(categoryId: Int, page: Int, gender: Int): Result<ApiIndexCategoryChangeResult> {
        val result = apiService.getIndexCategoryChange(categoryId, page, gender)
        return if (result.isSuccess) {
            // The requested categoryId is written onto the response so whoever receives it can
            // tell which category the page belongs to.
            result.categoryId = categoryId
            Result.Success(result)
        } else Result.Failure(IOException("Error getIndexCategoryChange ${result.status}"))
    }

    private suspend fun requestHomeData(categoryId: Int, sexTag: Int): Result<ApiHomeResult> {
        val result = apiService.getHomeIndex(categoryId, sexTag)
        // Unlike the category request, the failure message here embeds the whole response through
        // its string form rather than only its status.
        return if (result.isSuccess) {
            Result.Success(result)
        } else Result.Failure(IOException("Error refreshHomeData $result"))
    }
}
