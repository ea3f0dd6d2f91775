/*
 * Loads the category list through the repository and publishes each step as a load state: Loading
 * while the request runs, then Empty, Normal or Error depending on the outcome.
 */
package app.category.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.home.state.LoadState
import app.home.state.Result

import app.newhome.adapter.viewModelFactory

import com.sysato.comic.category.model.CategoryResult

import kotlinx.coroutines.launch

class CategoryViewModel2(private val categoryRepository: CategoryRepository) : ViewModel() {

    private val mutableResult = MutableLiveData<LoadState<CategoryResult>>()

    val result: LiveData<LoadState<CategoryResult>> = mutableResult

    fun loadCategories() {
        viewModelScope.launch {
            // Loading is set before the suspending call so observers show progress at once;
            // viewModelScope runs on the main thread, which setValue requires.
            mutableResult.setValue(LoadState.Loading())
            when (val result: Result<CategoryResult> = categoryRepository.refreshCategory()) {
                is Result.Success -> {
                    // A successful response whose inner data list is empty becomes Empty rather
                    // than Normal.
                    if (result.data.data.isEmpty()) {
                        mutableResult.setValue(LoadState.Empty())
                    } else {
                        mutableResult.setValue(LoadState.Normal(result.data))
                    }
                }
                is Result.Failure -> {
                    mutableResult.setValue(LoadState.Error())
                }
            }
        }
    }

    companion object {
        val factory = viewModelFactory(::CategoryViewModel2)
    }
}
