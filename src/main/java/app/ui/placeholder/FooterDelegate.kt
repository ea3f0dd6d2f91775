package app.ui.placeholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sysato.comic.layouts.LoadingImageView

import f.a.a.d_2

class FooterDelegate : d_2<FooterItem, FooterDelegate.FooterViewHolder>() {
    override fun l(inflater: LayoutInflater, parent: ViewGroup): FooterViewHolder {
        // Built in code; no layout resource is inflated.
        return FooterViewHolder(LoadingImageView(inflater.context))
    }

    /**
     * Nothing varies per item, so nothing is set here.
     */
    override fun j(holder: FooterViewHolder, item: FooterItem) {
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
