/*
 * Binds LoadingItem to a LoadingView created in code and, on every bind, sets its layout params to
 * match the parent in both directions so it fills the list.
 */
package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import androidx.recyclerview.widget.RecyclerView

import com.sysato.comic.layouts.LoadingView

import com.drakeet.multitype.ItemViewBinder

class LoadingDelegate : ItemViewBinder<LoadingItem, LoadingDelegate.LoadingViewHolder>() {
    override fun onBindViewHolder(holder: LoadingViewHolder, item: LoadingItem) {
        // The view is built without a parent, so its size is set here; minus one means
        // MATCH_PARENT.
        holder.itemView.layoutParams = AbsListView.LayoutParams(-1, -1)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): LoadingViewHolder {
        return LoadingViewHolder(LoadingView(inflater.context))
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
