/*
 * Wraps two ApiService calls in Result values. A response whose isSuccess is false becomes a
 * Failure holding an IOException that includes its status. A successful response is returned whole
 * inside Success. Each public method hands its fetch to safeCall along with an error message.
 */
package app.category.ui

import app.home.ApiService
import app.home.state.Result
import app.newhome.adapter.safeCall
import com.sysato.comic.category.model.CategoryFragmentResult
import com.sysato.comic.category.model.CategoryResult
import java.io.IOException

class CategoryRepository(private val apiService: ApiService) {

    suspend fun refreshCategory(): Result<CategoryResult> {
        return safeCall({ fetchCategory() }, "refreshCategory error")
    }

    suspend fun refreshCategoryFragment(categoryId: Int, sex: Int): Result<CategoryFragmentResult> {
        return safeCall({ fetchCategoryFragment(categoryId, sex) }, "refreshCategoryFragment error")
    }

    private suspend fun fetchCategory(): Result<CategoryResult> {
        val result = apiService.getCategories()
        return if (result.isSuccess) Result.Success(result)
        else Result.Failure(IOException("Error refreshCategory ${result.status}"))
    }

    /**
     * The parentId is the category id from the fragment, sent to getTags together with the gender
     * value.
     */
    private suspend fun fetchCategoryFragment(parentId: Int, sex: Int): Result<CategoryFragmentResult> {
        val result = apiService.getTags(parentId, sex)
        return if (result.isSuccess) Result.Success(result)
        else Result.Failure(IOException("Error refreshCategoryFragment ${result.status}"))
    }
}
