/*
 * Shows the network error layout for a NetworkErrorItem and calls the listener passed at
 * construction whenever the row is tapped.
 */
package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class NetworkErrorDelegate(private val listener: () -> Unit) :
    ItemViewBinder<NetworkErrorItem, NetworkErrorDelegate.NetworkErrorViewHolder>() {
    override fun onBindViewHolder(holder: NetworkErrorViewHolder, item: NetworkErrorItem) {
        // Set on each bind, so the newest binding's handler replaces any earlier one on a recycled
        // row.
        holder.itemView.setOnClickListener { listener() }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): NetworkErrorViewHolder {
        val itemView = inflater.inflate(R.layout.network_error_layout, parent, false)
        return NetworkErrorViewHolder(itemView)
    }

    class NetworkErrorViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
