/*
 * A plain RecyclerView adapter for interest titles. setItems replaces the whole list and redraws
 * it. Each row shows its title as selected when the item is checked, and a tap flips that
 * selection and reports the item id and the new state to the callback.
 */
package com.sysato.comic.layouts.dialog.interest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R

class InterestAdapter(
    private val callback: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<InterestAdapter.InterestViewHolder>() {
    private var items = listOf<InterestItem>()

    override fun onBindViewHolder(holder: InterestViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        holder.titleView.isSelected = item.isChecked
        holder.itemView.setOnClickListener {
            // Only the view's selected state flips and the InterestItem's isChecked stays as it
            // was, so the caller keeps track of choices through the callback.
            holder.titleView.isSelected = !holder.titleView.isSelected
            callback(item.id, holder.titleView.isSelected)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.filter_item_layout, parent, false)
        return InterestViewHolder(view)
    }

    fun setItems(items: List<InterestItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    class InterestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.item)
    }
}
