package app.newhome.adapter

import f.a.a.g_2

class CommonStateAdapter constructor(
    private val errorCallback: () -> Unit,
    private val errorMoreCallback: (() -> Unit)? = null,
) : g_2() {

    init {
        // The show* helpers in CommonBinders act only when c() returns an ArrayList, so an
        // ArrayList is passed here.
        this.l(ArrayList())
        // Without a load-more callback, only the empty, error and loading items get binders;
        // footer and wrap-error items do not.
        if (errorMoreCallback == null) {
            this.registerCommonBinder(errorCallback)
        } else {
            this.registerLoadingMoreCommonBinder(errorCallback, errorMoreCallback)
        }
    }
}
