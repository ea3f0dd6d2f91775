package app.newhome.adapter

import app.home.state.Result
import java.io.IOException

/**
 * Any Exception becomes a Failure holding an IOException with errorMessage and the original as
 * cause; Errors still propagate.
 */
suspend fun <T> safeCall(call: suspend () -> Result<T>, errorMessage: String): Result<T> {
    return try {
        call()
    } catch (e: Exception) {
        Result.Failure(IOException(errorMessage, e))
    }
}
