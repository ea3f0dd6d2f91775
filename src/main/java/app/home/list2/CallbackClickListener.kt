/*
 * Adapts a Kotlin function into a View.OnClickListener that passes the clicked view on.
 */
package app.home.list2

import android.view.View

internal class CallbackClickListener(private val callback: (View) -> Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        callback(v)
    }
}
