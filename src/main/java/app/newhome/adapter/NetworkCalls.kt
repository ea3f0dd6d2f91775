package app.newhome.adapter

import app.home.state.Result
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any Exception other than a CancellationException becomes a Failure holding an IOException with
 * errorMessage and the original as cause; cancellation and Errors still propagate.
 */
suspend fun <T> safeCall(call: suspend () -> Result<T>, errorMessage: String): Result<T> {
    return try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.Failure(IOException(errorMessage, e))
    }
}
