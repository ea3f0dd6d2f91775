/*
 * Shows one FilterCondition per row with its title and selection state, and reports taps to the
 * callback as the filter id plus the new selected flag. Binding reads the state from the item,
 * while a tap flips it on the view only and hands the result out.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R

import com.sysato.comic.layouts.dialog.filter.FilterCondition

import com.drakeet.multitype.ItemViewBinder

class FilterOptionDelegate(private val callback: (Int, Boolean) -> Unit) :
    ItemViewBinder<FilterCondition, FilterOptionDelegate.FilterOptionViewHolder>() {
    override fun onBindViewHolder(holder: FilterOptionViewHolder, item: FilterCondition) {
        holder.mItemTitle.text = item.getTitle()
        holder.mItemTitle.isSelected = item.isSelected()
        // Toggle the selection and report the new state
        holder.itemView.setOnClickListener {
            // The toggle changes only the view, so after a rebind the shown state is whatever
            // item.isSelected() then returns; for example, tapping an unselected row marks it
            // selected and sends (id, true).
            holder.mItemTitle.isSelected = !holder.mItemTitle.isSelected
            callback(item.getFilterId(), holder.mItemTitle.isSelected)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): FilterOptionViewHolder {
        val itemView = inflater.inflate(R.layout.filter_item_layout, parent, false)
        return FilterOptionViewHolder(itemView)
    }

    class FilterOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val itemTitleLazy = lazy {
            view.findViewById<TextView>(R.id.item)
        }
        val mItemTitle: TextView by itemTitleLazy
    }
}
