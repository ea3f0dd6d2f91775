/*
 * Gson-mapped response of a filter request, extending ApiResult and overriding its status.
 * FilterDialog reads getData and treats an empty list as no filters. data defaults to an empty
 * list when the field is absent.
 */
package com.sysato.comic.layouts.dialog.filter

import com.google.gson.annotations.SerializedName
import com.sysato.comic.home.model.ApiResult

class FilterResult : ApiResult() {
    @SerializedName("timestamp")
    private var timestamp = 0

    @SerializedName("error_code")
    private var errorCode = 0

    @SerializedName("message")
    private var message: String? = null

    @SerializedName("status")
    override var status: String? = null

    @SerializedName("data")
    private var data: List<FilterItem> = emptyList()

    fun getData(): List<FilterItem> {
        return data
    }

    fun getErrorCode(): Int {
        return errorCode
    }

    fun getMessage(): String? {
        return message
    }

    fun getTimestamp(): Int {
        return timestamp
    }

    /**
     * All five fields must match, and data is compared down to each option's selected flag.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterResult) return false

        if (timestamp != other.timestamp) return false
        if (errorCode != other.errorCode) return false
        if (message != other.message) return false
        if (status != other.status) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines fields in the same order equals checks them; with timestamp 0 and errorCode 2,
        // the value is 2 before message is folded in.
        var result = timestamp
        result = 31 * result + errorCode
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        // Gson may leave the list null
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FilterResult(timestamp=$timestamp, errorCode=$errorCode, message=$message, status=$status, data=$data)"
    }
}
