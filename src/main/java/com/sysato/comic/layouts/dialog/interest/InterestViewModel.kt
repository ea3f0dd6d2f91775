/*
 * Loads the interest list and saves the user's choices through an InterestRepository, exposing
 * each outcome as read-only LiveData for the dialog to observe. Both calls run in viewModelScope,
 * so work still in flight is cancelled when the ViewModel is cleared.
 */
package com.sysato.comic.layouts.dialog.interest

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.home.state.LoadState
import app.home.state.Result
import kotlinx.coroutines.launch

class InterestViewModel : ViewModel() {

    private val repository: InterestRepository = InterestRepository()

    private val resultLiveData = MutableLiveData<LoadState<ApiHomeInterestsResult>>()
    private val saveSuccess = MutableLiveData<Boolean>()

    fun loadInterests() {
        // Loading is set synchronously before the coroutine starts, so observers see it first.
        resultLiveData.value = LoadState.Loading()

        viewModelScope.launch {
            when (val result = repository.fetchInterests()) {
                is Result.Failure -> {
                    resultLiveData.value = LoadState.Error()
                }

                is Result.Success -> {
                    val basicInterests = result.data
                    // A successful response with an empty data list is reported as Empty rather
                    // than Normal.
                    if (basicInterests.data.isEmpty()) {
                        resultLiveData.value = LoadState.Empty()
                    } else {
                        resultLiveData.value = LoadState.Normal(basicInterests)
                    }
                }
            }
        }
    }

    fun getSaveSuccess(): LiveData<Boolean> {
        return saveSuccess
    }

    fun getResults(): LiveData<LoadState<ApiHomeInterestsResult>> {
        return resultLiveData
    }

    fun saveInterests(selectedTags: ArrayList<Int>, loggedIn: Boolean) {
        viewModelScope.launch {
            // saveSuccess carries only true or false. loggedIn is passed through and decides
            // whether the repository keeps or clears the cached ids.
            when (val result = repository.uploadInterests(selectedTags, loggedIn)) {
                is Result.Failure -> {
                    saveSuccess.value = false
                }

                is Result.Success -> {
                    saveSuccess.value = true
                }
            }
        }
    }


}
