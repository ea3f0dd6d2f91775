/*
 * Loads the filter data for one category through the API service and returns it as a Result for
 * the view model to check.
 */
package com.sysato.comic.layouts.dialog.filter

import app.home.ApiService
import app.home.state.Result
import app.newhome.adapter.safeCall
import java.io.IOException

class FilterRepository(private val apiService: ApiService) {
    suspend fun refreshFilter(categoryId: Int): Result<FilterResult> {
        return safeCall({ refreshCategory(categoryId) }, "refreshFilter error")
    }

    private suspend fun refreshCategory(categoryId: Int): Result<FilterResult> {
        val result = apiService.getFilters(categoryId)
        // A response that arrives but does not report success becomes a Failure that carries its
        // status text.
        return if (result.isSuccess)
            Result.Success(result)
        else
            Result.Failure(IOException("Error refreshCategory ${result.status}"))
    }
}
