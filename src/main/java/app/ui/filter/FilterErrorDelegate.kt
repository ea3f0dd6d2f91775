/*
 * Shows a filter error row for each NetworkErrorItem and calls the listener given at construction
 * whenever the row is tapped.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.ui.placeholder.NetworkErrorItem

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class FilterErrorDelegate(private val listener: () -> Unit) :
    ItemViewBinder<NetworkErrorItem, FilterErrorDelegate.FilterErrorViewHolder>() {
    override fun onBindViewHolder(holder: FilterErrorViewHolder, item: NetworkErrorItem) {
        // The listener is set again on every bind, replacing any earlier one, so a recycled row
        // never keeps a stale handler.
        holder.itemView.setOnClickListener { listener() }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): FilterErrorViewHolder {
        val itemView = inflater.inflate(R.layout.filter_error_layout, parent, false)
        return FilterErrorViewHolder(itemView)
    }

    class FilterErrorViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
