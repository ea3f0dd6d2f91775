/*
 * Shows the same network error layout as NetworkErrorDelegate, but for NetworkErrorWrapItem; it
 * sizes the row to its content instead of using the layout's height and calls the listener on tap.
 */
package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class NetworkErrorWrapDelegate(private val listener: () -> Unit) :
    ItemViewBinder<NetworkErrorWrapItem, NetworkErrorWrapDelegate.NetworkErrorWrapViewHolder>() {
    override fun onBindViewHolder(holder: NetworkErrorWrapViewHolder, item: NetworkErrorWrapItem) {
        // Only as tall as its content
        holder.itemView.layoutParams.height = -2
        holder.itemView.setOnClickListener { listener() }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): NetworkErrorWrapViewHolder {
        val itemView = inflater.inflate(R.layout.network_error_layout, parent, false)
        return NetworkErrorWrapViewHolder(itemView)
    }

    class NetworkErrorWrapViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
