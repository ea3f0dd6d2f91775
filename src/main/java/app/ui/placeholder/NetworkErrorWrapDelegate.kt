package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R

import f.a.a.d_2

/**
 * Same layout as NetworkErrorDelegate, but the height is reset to wrap content.
 */
class NetworkErrorWrapDelegate(private val listener: () -> Unit) :
    d_2<NetworkErrorWrapItem, NetworkErrorWrapDelegate.NetworkErrorWrapViewHolder>() {
    override fun j(holder: NetworkErrorWrapViewHolder, item: NetworkErrorWrapItem) {
        // Only as tall as its content
        holder.itemView.layoutParams.height = -2
        // Replaces any listener left on a recycled view.
        holder.itemView.setOnClickListener { listener() }
    }

    override fun l(inflater: LayoutInflater, parent: ViewGroup): NetworkErrorWrapViewHolder {
        val itemView = inflater.inflate(R.layout.network_error_layout, parent, false)
        return NetworkErrorWrapViewHolder(itemView)
    }

    class NetworkErrorWrapViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
