/*
 * Loads a category's tags on viewModelScope and publishes progress on result as LoadState values.
 * The scope is cancelled when the ViewModel is cleared, so a pending request ends with it. FACTORY
 * builds instances from a CategoryRepository.
 */
package app.category.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.home.state.LoadState
import app.home.state.Result
import app.newhome.adapter.viewModelFactory
import com.sysato.comic.category.model.CategoryFragmentResult
import kotlinx.coroutines.launch

class CategoryViewModel(private val categoryRepository: CategoryRepository) : ViewModel() {

    companion object {
        val FACTORY = viewModelFactory(::CategoryViewModel)
    }

    private val _result = MutableLiveData<LoadState<CategoryFragmentResult>>()
    val result: LiveData<LoadState<CategoryFragmentResult>> = _result

    /**
     * Each call emits Loading first, then one of Empty, Normal or Error. For example, a successful
     * response with an empty data list gives Empty rather than Normal.
     */
    fun refreshCategoryFragment(categoryId: Int, gender: Int) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so setting value directly here is
            // allowed.
            _result.value = LoadState.Loading()
            when (val requestResult = categoryRepository.refreshCategoryFragment(categoryId, gender)) {
                is Result.Success<CategoryFragmentResult> -> {
                    if (requestResult.data.data.isEmpty()) {
                        _result.value = LoadState.Empty()
                    } else {
                        _result.value =  LoadState.Normal(requestResult.data)
                    }
                }
                is Result.Failure -> {
                    _result.value =  LoadState.Error()
                }
            }
        }
    }
}
