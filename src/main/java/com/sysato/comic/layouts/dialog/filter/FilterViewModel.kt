/*
 * Runs filter loads for the UI. loadFilter starts a coroutine in the view model's scope and calls
 * the repository. It then publishes the progress, the error flag and the result through three
 * private-mutable or public-read-only LiveData pairs.
 */
package com.sysato.comic.layouts.dialog.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.home.state.Result
import app.newhome.adapter.viewModelFactory
import com.sysato.comic.home.model.HomeFlagUiModel
import com.sysato.comic.home.model.HomeLoadingUiModel
import kotlinx.coroutines.launch

class FilterViewModel(private val filterRepository: FilterRepository) : ViewModel() {
    companion object {
        /**
         * Built by passing the constructor reference to viewModelFactory, so the view model can be
         * created with a repository.
         */
        val factory = viewModelFactory(::FilterViewModel)
    }

    private val resultData = MutableLiveData<FilterResult>()
    val result: LiveData<FilterResult> = resultData

    private val progressData = MutableLiveData<HomeLoadingUiModel>()
    val progress: LiveData<HomeLoadingUiModel> = progressData

    private val errorData = MutableLiveData<HomeFlagUiModel>()
    val error: LiveData<HomeFlagUiModel> = errorData

    fun loadFilter(categoryId: Int) {
        viewModelScope.launch {
            // Shows loading and clears any earlier error before the request starts. viewModelScope
            // runs on the main thread, which is where LiveData.value may be set.
            progressData.value = HomeLoadingUiModel(true)
            errorData.value = HomeFlagUiModel(false)
            val response = filterRepository.refreshFilter(categoryId)

            // Progress is switched off in both branches. Only a success replaces the result, so
            // after a failure the last loaded filters stay published.
            if (response is Result.Success) {
                progressData.value = HomeLoadingUiModel(false)
                errorData.value = HomeFlagUiModel(false)
                resultData.value = response.data
            } else if (response is Result.Failure) {
                progressData.value = HomeLoadingUiModel(false)
                errorData.value = HomeFlagUiModel(true)
            }
        }
    }
}
