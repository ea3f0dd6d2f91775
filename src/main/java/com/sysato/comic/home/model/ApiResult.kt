package com.sysato.comic.home.model

/**
 * Base of the Gson models that app.home.ApiService returns. A response succeeded when its status
 * is "success".
 */
abstract class ApiResult {
    abstract val status: String?

    val isSuccess: Boolean
        get() = "success" == status
}
