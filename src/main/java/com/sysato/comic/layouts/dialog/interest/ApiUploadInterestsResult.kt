/*
 * Gson model of the reply to an interest upload. It has the same timestamp, error code, message
 * and status fields as the list response but no data, and it is compared by value over those four
 * fields.
 */
package com.sysato.comic.layouts.dialog.interest

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

class ApiUploadInterestsResult : ApiResult() {
    @SerializedName("timestamp")
    val timestamp = 0

    @SerializedName("error_code")
    val errorCode = 0

    @SerializedName("message")
    val message: String? = null

    /**
     * Redeclares the inherited status so that it is read from the status key.
     */
    @SerializedName("status")
    override val status: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ApiUploadInterestsResult) return false

        if (timestamp != other.timestamp) return false
        if (errorCode != other.errorCode) return false
        if (message != other.message) return false
        if (status != other.status) return false

        return true
    }

    /**
     * Hashes the four fields that equals compares, and a null message or status contributes 0.
     */
    override fun hashCode(): Int {
        var result = timestamp
        result = 31 * result + errorCode
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ApiUploadInterestsResult(timestamp=$timestamp, errorCode=$errorCode, message=$message, status=$status)"
    }
}
