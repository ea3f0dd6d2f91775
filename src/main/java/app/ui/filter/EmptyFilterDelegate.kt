/*
 * Binds an EmptyMessage to a row inflated from the filter empty layout and shows its string
 * resource; the holder finds the text view on first access and keeps it for later binds.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.ui.placeholder.EmptyMessage

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

/**
 * Uses the filter empty layout without changing the row height, unlike EmptyDelegate, which
 * stretches its row over the list.
 */
class EmptyFilterDelegate : ItemViewBinder<EmptyMessage, EmptyFilterDelegate.EmptyFilterViewHolder>() {
    override fun onBindViewHolder(holder: EmptyFilterViewHolder, item: EmptyMessage) {
        holder.mEmptyText.setText(item.messageRes)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EmptyFilterViewHolder {
        val view = inflater.inflate(R.layout.filter_empty_layout, parent, false)
        return EmptyFilterViewHolder(view)
    }

    class EmptyFilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textLazy = lazy {
            view.findViewById<TextView>(R.id.loading_empty_text)
        }

        val mEmptyText: TextView by textLazy
    }
}
