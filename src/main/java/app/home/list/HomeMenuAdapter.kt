/*
 * Shows up to five menu entries, each with an icon and a title. A click opens the entry's
 * actionUrl through the host ComicBaseActivity and then reports the click with the entry's id,
 * title and this adapter's categoryId. setItems replaces the whole list and refreshes it. Any
 * items after the fifth are stored but never shown.
 */
package app.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.facebook.drawee.view.SimpleDraweeView
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeContentItem
import analytics.LogDispatcher

/**
 * categoryId is fixed at construction and used only in the click report.
 */
class HomeMenuAdapter(val categoryId: Int) : RecyclerView.Adapter<HomeMenuAdapter.MenuViewHolder>() {

    private var items = listOf<HomeContentItem>()

    // At most five menu entries are shown
    override fun getItemCount(): Int {
        // For example, 8 items give a count of 5 and 3 items give 3. Because of this cap, bound
        // positions never go past index 4.
        if (items.size <= 5) {
            return items.size
        } else {
            return 5
        }
    }



    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        // The position is always below getItemCount, so it indexes the list directly without any
        // wrapping.
        items[position].let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_home_post_menu_item, parent, false)
        return MenuViewHolder(inflate)
    }

    fun setItems(items: List<HomeContentItem>) {
        this.items = items
        // Every row is refreshed, including when the new list has more than five items.
        notifyDataSetChanged()
    }

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val icon: SimpleDraweeView = itemView.findViewById<SimpleDraweeView>(R.id.iv_poster)
        private val title: TextView = itemView.findViewById<TextView>(R.id.tv_name)

        fun bind(item: HomeContentItem) {
            icon.setImageURI(item.imageUrl)
            title.text = item.title
            // The item is kept in the tag, and the holder is set as its own click listener on each
            // bind.
            itemView.tag = item
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (v != null && v.tag != null) {
                if (itemView.context is ComicBaseActivity && v.tag is HomeContentItem) {
                    // The tag is checked for type first, so this cast cannot fail.
                    val tag = v.tag as HomeContentItem
                    (itemView.context as ComicBaseActivity).handleUrl(tag.actionUrl)

                    // The report is sent after navigation starts, and only when the host is a
                    // ComicBaseActivity.
                    LogDispatcher.reportHomeNavButtonClick(itemView.context,tag.id,categoryId,tag.title)

                }
            }
        }
    }
}
