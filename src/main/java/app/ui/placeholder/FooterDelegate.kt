/*
 * Binds FooterItem to a LoadingImageView built in code with no layout file; the footer carries no
 * data, so binding does nothing.
 */
package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sysato.comic.layouts.LoadingImageView

import com.drakeet.multitype.ItemViewBinder

class FooterDelegate : ItemViewBinder<FooterItem, FooterDelegate.FooterViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): FooterViewHolder {
        return FooterViewHolder(LoadingImageView(inflater.context))
    }

    /**
     * Nothing to bind, since every footer shows the same view.
     */
    override fun onBindViewHolder(holder: FooterViewHolder, item: FooterItem) {
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
