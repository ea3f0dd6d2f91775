/*
 * Binds category tiles, each showing a cover image and a name, and passes a tapped item to the
 * itemClick callback given to the constructor. Each bind writes the item into the row's tag, and
 * the click listener reads the item back from that tag.
 */
package category.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R
import com.facebook.drawee.view.SimpleDraweeView
import com.sysato.comic.category.model.CategoryFragmentItem

import com.drakeet.multitype.ItemViewBinder

class CategoryAdapter(private val itemClick: (categoryFragmentItem: CategoryFragmentItem) -> Unit) : ItemViewBinder<CategoryFragmentItem, CategoryAdapter.CategoryViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): CategoryViewHolder {
        val view = inflater.inflate(R.layout.category_item_layout, parent, false)
        return CategoryViewHolder(view)
    }

    /**
     * The listener reads the item from the tag rather than capturing it, so a recycled holder
     * reports its current item. A tag of any other type is ignored.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, item: CategoryFragmentItem) {
        holder.bind(item)

        holder.itemView.setOnClickListener {
            val itemTag = it.tag
            if (itemTag != null && itemTag is CategoryFragmentItem) {
                itemClick.invoke(itemTag)
            }
        }
    }

    /**
     * Nested rather than inner, so the holder keeps no reference to the adapter. Its lazy view
     * lookups run once per holder.
     */
    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val mCover by lazy {
            view.findViewById<SimpleDraweeView>(R.id.category_item_cover)
        }
        private val mTitle by lazy {
            view.findViewById<TextView>(R.id.category_item_title)
        }

        fun bind(item: CategoryFragmentItem) {
            mCover.setImageURI(item.imageUrl)
            mTitle.text = item.name
            // The click listener set up in onBindViewHolder reads this tag.
            itemView.tag = item
        }
    }
}
