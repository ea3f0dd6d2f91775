package app.cartoon.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.ui.placeholder.EmptyMessage

import com.book.fiction.R

import f.a.a.d_2

class LoadingAdapter : d_2<EmptyMessage, LoadingAdapter.LoadingViewHolder>() {
    /**
     * Nothing to bind: the inflated layout is static, so the EmptyMessage item is ignored.
     */
    override fun j(holder: LoadingViewHolder, item: EmptyMessage) {
    }

    override fun l(inflater: LayoutInflater, parent: ViewGroup): LoadingViewHolder {
        val view = inflater.inflate(R.layout.search_loading_empty_view, parent, false)
        return LoadingViewHolder(view)
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
