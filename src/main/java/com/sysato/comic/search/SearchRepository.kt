/*
 * Wraps the search endpoints of ApiService and the local search-history store behind one
 * repository. Each public fetch method passes a private request function to safeCall along with a
 * label string. The request calls the API and returns Result.Success carrying the response object
 * itself, or Result.Failure holding an IOException that names the response status. The history DAO
 * is fetched when the repository is built and is used here only to clear all history.
 */
package com.sysato.comic.search

import app.home.ApiService
import app.home.state.Result
import app.newhome.adapter.safeCall
import com.sysato.comic.search.db.SearchHistoryDatabase
import com.sysato.comic.search.model.SearchHotWordResult
import com.sysato.comic.search.model.SearchMoreResult
import com.sysato.comic.search.model.SearchRecommendResult
import com.sysato.comic.search.model.SearchResult
import com.sysato.comic.search.model.SearchWordAssociationResult
import java.io.IOException

class SearchRepository constructor(
    private val apiService: ApiService
) {

    suspend fun fetchHotWords(): Result<SearchHotWordResult> =
        safeCall({ requestHotWords() }, "getSearchHotWord error")

    suspend fun fetchSearchMore(
        key: String,
        page: Int,
        pageSize: Int
    ): Result<SearchMoreResult> =
        safeCall({ requestSearchMore(key, page, pageSize) }, "getSearchResult error")

    suspend fun fetchRecommend(
        page: Int,
        size: Int
    ): Result<SearchRecommendResult> =
        safeCall({ requestRecommend(page, size) }, "getSearchRecommend error")

    /**
     * Initialized during construction, so creating a SearchRepository calls
     * SearchHistoryDatabase.getDatabase() even if only the network methods are ever used.
     */
    val historyDao = SearchHistoryDatabase.getDatabase().getSearchHistoryDao()

    suspend fun fetchSearchResult(
        key: String,
    ): Result<SearchResult> =
        safeCall({ requestSearchResult(key) }, "getSearchResult error")

    suspend fun fetchWordAssociation(words: String): Result<SearchWordAssociationResult> =
        safeCall({ requestWordAssociation(words) }, "refreshCategory error")

    private suspend fun requestHotWords(): Result<SearchHotWordResult> {
        val params = apiService.getHotWords()
        // The API response is also the result model, so its own isSuccess flag picks the branch. A
        // failed status returns normally as Failure instead of throwing.
        return if (params.isSuccess) {
            Result.Success(params)
        } else {
            Result.Failure(IOException("Error requestGetSearchHotWord ${params.status}"))
        }
    }

    private suspend fun requestSearchMore(
        keyword: String,
        page: Int,
        pageSize: Int,
    ): Result<SearchMoreResult> {
        // keyword, page and pageSize are forwarded unchanged with no range checks, so the API
        // decides which page values are valid.
        val params = apiService.searchByKeywordAndType(
            keyword, page, pageSize
        )
        return if (params.isSuccess) {
            Result.Success(params)
        } else {
            Result.Failure(IOException("Error requestGetSearchResult ${params.status}"))
        }
    }

    private suspend fun requestRecommend(
        page: Int,
        size: Int
    ): Result<SearchRecommendResult> {
        val params = apiService.getOthersLike(page, size)
        return if (params.isSuccess) {
            Result.Success(params)
        } else {
            Result.Failure(IOException("Error requestGetSearchRecommend ${params.status}"))
        }
    }

    private suspend fun requestSearchResult(key: String): Result<SearchResult> {
        val params = apiService.searchByKeyword(key)
        return if (params.isSuccess) {
            Result.Success(params)
        } else {
            Result.Failure(IOException("Error requestGetSearchResult ${params.status}"))
        }
    }

    private suspend fun requestWordAssociation(words: String): Result<SearchWordAssociationResult> {
        val params = apiService.autoComplete(words)
        return if (params.isSuccess) {
            Result.Success(params)
        } else {
            Result.Failure(IOException("Error requestRefreshSearchWordAssociation ${params.status}"))
        }
    }

    /**
     * Unlike the fetch methods, this is neither suspending nor wrapped in safeCall, so any
     * exception from clearAll reaches the caller.
     */
    fun clearHistory() {
        historyDao.clearAll()
    }
}
