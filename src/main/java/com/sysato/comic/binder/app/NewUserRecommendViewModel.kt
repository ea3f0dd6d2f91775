package com.sysato.comic.binder.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.home.ApiService
import com.sysato.comic.logics.PrefsHelper
import kotlinx.coroutines.launch

/**
 * Loads the titles offered to a new user for the stored gender. A failed request is posted as a
 * result that is not isSuccess, so the screen shows its error row.
 */
class NewUserRecommendViewModel(application: Application) : AndroidViewModel(application) {

    private val result = MutableLiveData<NewUserRecommendResult>()

    fun resultLiveData(): LiveData<NewUserRecommendResult> = result

    fun fetch(context: Context) {
        val gender = PrefsHelper.getUserGender(context)
        viewModelScope.launch {
            result.value = try {
                // Every title starts selected; the picks then live here, so they outlast a
                // recreated screen.
                ApiService.create().getNewUserRecommend(gender).also { loaded ->
                    loaded.data?.forEach { it.isSelected = true }
                }
            } catch (e: Exception) {
                NewUserRecommendResult(0, -1, e.message, "failed", null)
            }
        }
    }
}
