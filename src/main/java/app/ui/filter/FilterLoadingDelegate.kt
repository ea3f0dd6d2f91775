/*
 * Inflates the filter loading layout for a LoadingItem; the item carries no data, so binding does
 * nothing and the layout alone shows the state.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.ui.placeholder.LoadingItem

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class FilterLoadingDelegate : ItemViewBinder<LoadingItem, FilterLoadingDelegate.FilterLoadingViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): FilterLoadingViewHolder {
        val itemView = inflater.inflate(R.layout.filter_loading_layout, parent, false)
        return FilterLoadingViewHolder(itemView)
    }

    /**
     * Left empty because nothing in the row depends on the item.
     */
    override fun onBindViewHolder(holder: FilterLoadingViewHolder, item: LoadingItem) {
    }

    class FilterLoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
