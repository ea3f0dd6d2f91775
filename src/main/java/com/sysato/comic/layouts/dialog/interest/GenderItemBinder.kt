/*
 * Binds GenderItem rows for a MultiType list. Each row shows a gender icon and label, marks the
 * label selected when the item is checked, and sends clicks to the caller's callback with the item
 * stored as the view's tag. A non-empty payload rebinds only the selection state, so a change to
 * the check can refresh without reloading the icon and text.
 */
package com.sysato.comic.layouts.dialog.interest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.drakeet.multitype.ItemViewBinder

class GenderItemBinder(private val context: Context, private val callback: (View) -> Unit) :
    ItemViewBinder<GenderItem, GenderItemBinder.GenderViewHolder>() {

    class GenderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val genderIcon: ImageView = itemView.findViewById(R.id.iv_gender)
        val genderLabel: TextView = itemView.findViewById(R.id.tv_gender)
    }

    override fun onBindViewHolder(holder: GenderViewHolder, item: GenderItem) {
        when {
            item.isMale -> {
                holder.genderIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gender_male))
                holder.genderLabel.text = context.getText(R.string.gender_male_label)
            }
            item.isFemale -> {
                holder.genderIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gender_female))
                holder.genderLabel.text = context.getText(R.string.gender_female_label)
            }
            else -> throw IllegalArgumentException("Unknown gender")
        }
        holder.genderLabel.isSelected = item.isChecked

        // The callback receives only the clicked View, so it gets the item back from this tag.
        holder.itemView.tag = item
        holder.itemView.setOnClickListener(callback)
    }

    override fun onBindViewHolder(holder: GenderViewHolder, item: GenderItem, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            holder.genderLabel.isSelected = item.isChecked
        } else {
            // With no payload, the base call falls through to the full bind above.
            super.onBindViewHolder(holder, item, payloads)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): GenderViewHolder {
        val view = inflater.inflate(R.layout.gender_item_binder, parent, false)
        return GenderViewHolder(view)
    }
}
