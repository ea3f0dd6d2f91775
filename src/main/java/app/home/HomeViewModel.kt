/*
 * Loads the home screen content and the per-category menu pages through the repository and
 * publishes the results as LiveData for the UI to observe. Each call starts its own coroutine in
 * viewModelScope, so the work is cancelled when the ViewModel is cleared. Home results are wrapped
 * in LoadState (Loading, Normal, Empty, Error), while menu results are published raw and failures
 * only raise a toast. If several loads overlap, the last one to finish sets the value.
 */
package app.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.util.log.Logger
import app.home.state.LoadState
import app.home.state.Result
import app.newhome.adapter.showToast
import app.newhome.adapter.viewModelFactory
import com.book.fiction.R
import com.sysato.comic.home.model.ApiHomeResult
import com.sysato.comic.home.model.ApiIndexCategoryChangeResult
import kotlinx.coroutines.launch

class HomeViewModel(private val repository: HomeRepository) : ViewModel() {

    private val homeMutable = MutableLiveData<LoadState<ApiHomeResult>>()
    /**
     * Read-only view of homeMutable, so only this class can change the home state.
     */
    val homeLiveData = homeMutable as LiveData<LoadState<ApiHomeResult>>

    private val categoryMutable = MutableLiveData<ApiIndexCategoryChangeResult>()
    /**
     * Read-only view of categoryMutable; it only changes after a successful menu load.
     */
    val categoryLiveData = categoryMutable as LiveData<ApiIndexCategoryChangeResult>

    companion object {
        val viewModelFactory = viewModelFactory(::HomeViewModel)
    }

    fun loadHomeContent(categoryId: Int, gender: Int) {
        viewModelScope.launch {
            // Loading is set before the repository call, so observers show progress before any
            // result arrives.
            homeMutable.value = LoadState.Loading()
            when (val result = repository.loadHomeData(categoryId, gender)) {
                is Result.Success -> {
                    val value = result.data
                    // The requested categoryId is written onto the result, so observers can tell
                    // which category the content belongs to.
                    value.categoryId = categoryId
                    Logger.debug(value)
                    // A successful response with an empty data list becomes Empty rather than
                    // Normal.
                    if(value.data.isNotEmpty() ) {
                        homeMutable.value = LoadState.Normal(value)
                    } else {
                        homeMutable.value = LoadState.Empty();
                    }
                }
                is Result.Failure -> {
                    // Error carries no details; the failure and its cause go only to the log.
                    homeMutable.value = LoadState.Error()
                    Logger.error("$result  ${result.exception.cause}")
                }
            }
        }
    }


    /**
     * No loading state is set here, and a failure leaves categoryLiveData holding its previous
     * value.
     */
    fun loadMenuContent(categoryId: Int,page: Int,gender: Int) {
        viewModelScope.launch {
            when (val result = repository.loadIndexCategoryChange(categoryId,page,gender)) {
                is Result.Success -> {
                    categoryMutable.value = result.data

                }
                is Result.Failure -> {
                    showToast(R.string.network_error_replace_retry_text)
                }
            }
        }
    }
}
