package com.sysato.comic.binder.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.drakeet.multitype.ItemViewBinder
import com.facebook.drawee.view.SimpleDraweeView

/**
 * One cell of the new-user grid: cover, name and a check mark. A tap flips the pick and then
 * calls onSelectChanged.
 */
class RecommendItemBinder(private val onSelectChanged: () -> Unit) :
    ItemViewBinder<RecommendItem, RecommendItemBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_new_user_recommend, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: RecommendItem) {
        holder.cover.setImageURI(item.cover)
        holder.name.text = item.name
        holder.check.isSelected = item.isSelected
        holder.itemView.setOnClickListener {
            item.isSelected = !item.isSelected
            holder.check.isSelected = item.isSelected
            onSelectChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: SimpleDraweeView = itemView.findViewById(R.id.recommend_cover)
        val name: TextView = itemView.findViewById(R.id.recommend_name)
        val check: ImageView = itemView.findViewById(R.id.recommend_check)
    }
}
