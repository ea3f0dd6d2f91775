/*
 * Binds a FilterTitleItem to a header row inflated from the filter title layout, writing its title
 * string into a text view that the holder looks up once and then reuses.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class FilterTitleDelegate : ItemViewBinder<FilterTitleItem, FilterTitleDelegate.FilterTitleViewHolder>() {
    override fun onBindViewHolder(holder: FilterTitleViewHolder, item: FilterTitleItem) {
        // The title is a plain String, so it is shown as is rather than resolved from a string
        // resource.
        holder.mTitle.setText(item.title)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): FilterTitleViewHolder {
        val itemView = inflater.inflate(R.layout.filter_title_layout, parent, false)
        return FilterTitleViewHolder(itemView)
    }

    class FilterTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleLazy = lazy {
            view.findViewById<TextView>(R.id.title)
        }
        val mTitle: TextView by titleLazy
    }
}
