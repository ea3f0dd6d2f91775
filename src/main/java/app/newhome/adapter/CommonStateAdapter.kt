package app.newhome.adapter

import com.drakeet.multitype.MultiTypeAdapter

class CommonStateAdapter constructor(
    private val errorCallback: () -> Unit,
    private val errorMoreCallback: (() -> Unit)? = null,
) : MultiTypeAdapter() {

    init {
        // The show* helpers in CommonBinders act only when items is an ArrayList, so an
        // ArrayList is passed here.
        this.items = ArrayList()
        // Without a load-more callback, only the empty, error and loading items get binders;
        // footer and wrap-error items do not.
        if (errorMoreCallback == null) {
            this.registerCommonBinder(errorCallback)
        } else {
            this.registerLoadingMoreCommonBinder(errorCallback, errorMoreCallback)
        }
    }
}
