package app.home.state

import app.ui.placeholder.EmptyMessage
import app.ui.placeholder.LoadingItem

/**
 * States other than NORMAL use Nothing, so they fit any LoadState<T>.
 */
sealed class LoadState<out T> {
    data class NORMAL<out T : Any>(val data: T) : LoadState<T>()
    data class LOADING(val loadingItem: LoadingItem = LoadingItem()) : LoadState<Nothing>()
    data class ERROR(val error: ErrorCode = ErrorCode()) : LoadState<Nothing>()
    data class ERROR_MORE(val errorMore: ErrorMoreCode = ErrorMoreCode()) :
        LoadState<Nothing>()

    data class EMPTY(val emptyItem: EmptyMessage = EmptyMessage()) : LoadState<Nothing>()
}
