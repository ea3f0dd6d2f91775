/*
 * Fetches the interest list and uploads chosen interest ids, turning each API response into a
 * Result. It also keeps the last chosen ids in SharedPreferences under INTEREST_KEY. Uploads made
 * while not logged in leave the joined ids in that cache. uploadCachedInterests later sends them
 * once an access token exists and clears the cache when the server accepts them.
 */
package com.sysato.comic.layouts.dialog.interest

import app.home.ApiService
import app.home.state.Result
import app.newhome.adapter.safeCall
import com.blankj.utilcode.util.SPUtils
import com.sysato.comic.models.UserSession
import com.orhanobut.logger.Logger
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InterestRepository {

    private val api = ApiService.create()


    suspend fun fetchInterests() = safeCall({ requestInterests() }, "getInterests error")

    companion object {

        fun uploadCachedInterests() {
            // Both guards return before any coroutine starts: with no token, or with a null or
            // empty cache, nothing is sent.
            if (!UserSession.hasAccessToken()) return

            val cachedInterests = SPUtils.getInstance().getString("INTEREST_KEY", "")
            if (cachedInterests?.isNotEmpty() != true) return

            // send last interests
            GlobalScope.launch {
                try {
                    // Runs in GlobalScope, so it is not tied to any screen's lifecycle. The cache
                    // is cleared only on success, so a failed or throwing upload keeps it for the
                    // next call.
                    val res = ApiService.create().uploadInterests(cachedInterests, 1)
                    if (res.isSuccess) {
                        SPUtils.getInstance().put("INTEREST_KEY", "")
                    }
                } catch (e: Exception) {
                    Logger.e(e, "uploadCachedInterests error")
                }
            }
        }
    }

    private suspend fun requestInterests(): Result<ApiHomeInterestsResult> {
        val res = api.getHomeInterests()
        return if (res.isSuccess) {
            Result.Success(res)
        } else {
            // A non-success response becomes a Failure whose message carries the response status.
            Result.Failure(IOException("Error requestGetInterests ${res.status}"))
        }
    }

    suspend fun uploadInterests(selectedItems: ArrayList<Int>, loggedIn: Boolean) =
        safeCall({ submitInterests(selectedItems, loggedIn) }, "error uploadInterests $selectedItems")

    private suspend fun submitInterests(selectedItems: ArrayList<Int>, loggedIn: Boolean): Result<ApiUploadInterestsResult> {
        val sb = StringBuilder()
        // Joins the ids with commas and no trailing separator: [3, 7, 9] becomes "3,7,9", and an
        // empty list gives an empty string.
        selectedItems.forEachIndexed { index, i ->
            sb.append(i)
            if (index != selectedItems.size - 1) {
                sb.append(",")
            }
        }
        val interestStr = sb.toString()

        Logger.d("selectedTags: $selectedItems interests: $interestStr")

        // The cache is written before the upload, whatever its result. It is kept only when
        // loggedIn is false.
        if (!loggedIn) {
            SPUtils.getInstance().put("INTEREST_KEY", interestStr)
        } else {
            SPUtils.getInstance().put("INTEREST_KEY","")
        }


        // Unlike uploadCachedInterests, this call passes only the id string.
        val res = api.uploadInterests(interestStr)
        return if (res.isSuccess) {
            Result.Success(res)
        } else {
            Result.Failure(IOException("error requestUploadInterests $interestStr"))
        }
    }


}
