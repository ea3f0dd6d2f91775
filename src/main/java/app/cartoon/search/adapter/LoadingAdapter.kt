/*
 * Shows a fixed loading or empty placeholder layout for an EmptyMessage item, and uses none of the
 * item's contents.
 */
package app.cartoon.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.ui.placeholder.EmptyMessage

import com.book.fiction.R

import com.drakeet.multitype.ItemViewBinder

class LoadingAdapter : ItemViewBinder<EmptyMessage, LoadingAdapter.LoadingViewHolder>() {
    /**
     * There is nothing to bind because the layout is static, so the item is ignored.
     */
    override fun onBindViewHolder(holder: LoadingViewHolder, item: EmptyMessage) {
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): LoadingViewHolder {
        val view = inflater.inflate(R.layout.search_loading_empty_view, parent, false)
        return LoadingViewHolder(view)
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
