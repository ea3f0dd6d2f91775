/*
 * Registers placeholder delegates on a MultiTypeAdapter and switches its item list between
 * whole-list states (empty, error, loading) and load-more states at the tail (footer, wrapped
 * error). The register functions must run before the matching show function, because each show
 * call inserts an item whose class needs a delegate. Whole-list states clear the list. The
 * load-more states change only its last item and need registerLoadingMoreCommonBinder.
 */
package app.newhome.adapter

import app.ui.placeholder.EmptyDelegate
import app.ui.placeholder.EmptyMessage
import app.ui.placeholder.FooterDelegate
import app.ui.placeholder.FooterItem
import app.ui.placeholder.LoadingDelegate
import app.ui.placeholder.LoadingItem
import app.ui.placeholder.NetworkErrorDelegate
import app.ui.placeholder.NetworkErrorItem
import app.ui.placeholder.NetworkErrorWrapDelegate
import app.ui.placeholder.NetworkErrorWrapItem
import com.drakeet.multitype.MultiTypeAdapter

/**
 * Registers only the whole-list states, so pair it with showEmpty, showError and showLoading, not
 * the load-more helpers.
 */
fun MultiTypeAdapter.registerCommonBinder(
    errorClick: () -> Unit
) {
    this.register(EmptyMessage::class, EmptyDelegate())
    this.register(NetworkErrorItem::class, NetworkErrorDelegate(errorClick))
    this.register(LoadingItem::class, LoadingDelegate())
}

fun MultiTypeAdapter.registerLoadingMoreCommonBinder(
    errorClick: () -> Unit,
    errorMoreClick: () -> Unit,
) {
    this.register(EmptyMessage::class, EmptyDelegate())
    this.register(NetworkErrorItem::class, NetworkErrorDelegate(errorClick))
    this.register(LoadingItem::class, LoadingDelegate())
    this.register(FooterItem::class, FooterDelegate())
    this.register(NetworkErrorWrapItem::class, NetworkErrorWrapDelegate(errorMoreClick))
}

/**
 * Replaces every item with a single EmptyMessage; does nothing if items is not an ArrayList.
 */
fun MultiTypeAdapter.showEmpty() {
    (this.items as? ArrayList<Any>)?.let {
        it.clear()
        it.add(EmptyMessage())
        notifyDataSetChanged()
    }
}

fun MultiTypeAdapter.showError() {
    (this.items as? ArrayList<Any>)?.let {
        it.clear()
        it.add(NetworkErrorItem())
        notifyDataSetChanged()
    }
}

fun MultiTypeAdapter.showErrorMore() {
    (this.items as? ArrayList<Any>)?.let {
        // The list must not be empty, because last() throws NoSuchElementException on an empty
        // list.
        val lastItem = it.last()
        if (lastItem is NetworkErrorWrapItem) {
            //no-op
        } else {
            // A trailing footer is swapped for the error, so [a, b, Footer] becomes [a, b,
            // NetworkErrorWrap].
            if (lastItem is FooterItem) {
                it.remove(lastItem)
            }
            it.add(NetworkErrorWrapItem())
            notifyDataSetChanged()
        }
    }
}

fun MultiTypeAdapter.showLoading() {
    (this.items as? ArrayList<Any>)?.let {
        it.clear()
        it.add(LoadingItem())
        notifyDataSetChanged()
    }
}

fun MultiTypeAdapter.showLoadingMore() {
    (this.items as? ArrayList<Any>)?.let {
        val lastItem = it.last()
        // Returns without notifying if a footer is already last, so repeated calls add at most one
        // footer.
        if (lastItem is FooterItem) {
            //no-op
        } else {
            if (lastItem is NetworkErrorWrapItem) {
                it.remove(lastItem)
            } else {
                it.add(FooterItem())
            }
            notifyDataSetChanged()
        }
    }
}
