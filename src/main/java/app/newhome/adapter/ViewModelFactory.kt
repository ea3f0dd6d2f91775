/*
 * Turns a one-argument ViewModel constructor into a function that builds a Factory bound to that
 * argument.
 */
package app.newhome.adapter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified T : ViewModel, A> viewModelFactory(
    crossinline constructor: (A) -> T
): (A) -> ViewModelProvider.Factory = { x: A ->
    object : ViewModelProvider.Factory {
        override fun <V : ViewModel> create(modelClass: Class<V>): V {
            // The cast is unchecked and modelClass is ignored, so the requested class must match
            // T.
            return constructor(x) as V
        }
    }
}
