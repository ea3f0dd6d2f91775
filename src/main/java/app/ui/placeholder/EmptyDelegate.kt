/*
 * Shows an EmptyMessage as a row inflated from the loading empty layout and filled from its string
 * resource; the text view is found on first use and cached.
 */
package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class EmptyDelegate : ItemViewBinder<EmptyMessage, EmptyDelegate.EmptyViewHolder>() {
    override fun onBindViewHolder(holder: EmptyViewHolder, item: EmptyMessage) {
        // Stretch the empty view over the whole list
        holder.itemView.layoutParams.height = -1
        holder.mEmptyText.setText(item.messageRes)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EmptyViewHolder {
        val itemView = inflater.inflate(R.layout.loading_empty_view, parent, false)
        return EmptyViewHolder(itemView)
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val emptyTextLazy = lazy {
            // The !! throws on first access if the layout lacks this id.
            view.findViewById<TextView>(R.id.loading_empty_text)!!
        }
        val mEmptyText: TextView by emptyTextLazy
    }
}
