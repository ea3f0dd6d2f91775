/*
 * Lists the states a load can be in: data present, loading, two error kinds each with its own code
 * type, or empty. Every non-data state has a default argument, so it can be built with no
 * arguments.
 */
package app.home.state

import app.ui.placeholder.EmptyMessage
import app.ui.placeholder.LoadingItem

/**
 * States other than Normal use Nothing, so they fit any LoadState<T>.
 */
sealed class LoadState<out T> {
    data class Normal<out T : Any>(val data: T) : LoadState<T>()
    data class Loading(val loadingItem: LoadingItem = LoadingItem()) : LoadState<Nothing>()
    data class Error(val error: ErrorCode = ErrorCode()) : LoadState<Nothing>()
    data class ErrorMore(val errorMore: ErrorMoreCode = ErrorMoreCode()) :
        LoadState<Nothing>()

    data class Empty(val emptyItem: EmptyMessage = EmptyMessage()) : LoadState<Nothing>()
}
