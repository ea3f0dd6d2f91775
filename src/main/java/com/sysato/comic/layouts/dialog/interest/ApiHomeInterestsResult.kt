/*
 * Gson model of the response that lists interest items. It extends ApiResult with a timestamp, an
 * error code, a message and data, and two instances are equal only when all five fields match.
 */
package com.sysato.comic.layouts.dialog.interest

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

class ApiHomeInterestsResult : ApiResult() {
    @SerializedName("timestamp")
    val timestamp = 0

    @SerializedName("error_code")
    val errorCode = 0

    @SerializedName("message")
    val message: String? = null

    /**
     * Redeclares the status that ApiResult declares, so Gson fills it from the status key.
     */
    @SerializedName("status")
    override val status: String? = null

    /**
     * Defaults to an empty list, so a response without a data key yields no items instead of null.
     */
    @SerializedName("data")
    val data: List<InterestItem> = listOf()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ApiHomeInterestsResult) return false

        if (timestamp != other.timestamp) return false
        if (errorCode != other.errorCode) return false
        if (message != other.message) return false
        if (status != other.status) return false
        if (data != other.data) return false

        return true
    }

    /**
     * Combines the same fields as equals using the usual multiplier of 31, with a null string
     * counting as 0, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = timestamp
        result = 31 * result + errorCode
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + data.hashCode()

        return result
    }

    override fun toString(): String {
        return "ApiHomeInterestsResult(timestamp=$timestamp, errorCode=$errorCode, message=$message, status=$status, data=$data)"
    }
}
