/*
 * Shows poster items in a RecyclerView that appears to loop without end. getItemCount reports
 * Int.MAX_VALUE, and getWrappedPosition maps each adapter position back onto the real list.
 * setItems replaces the list and refreshes every row. Each holder keeps its item in the view tag,
 * and a click passes that item's actionUrl to the host activity's handleUrl.
 */
package app.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeContentItem
import com.sysato.comic.view.SimpleDraweeViewWithShadow

class HomeContentAdapter() : RecyclerView.Adapter<HomeContentAdapter.PosterViewHolder>() {

    private var items = listOf<HomeContentItem>()

    // Reports an endless count so the list can loop over its items
    override fun getItemCount(): Int {
        return if (items.isEmpty()) {
            0
        } else {
            Int.MAX_VALUE
        }
    }


    /**
     * Maps an adapter position to a list index. For example, with 3 items position 7 gives 7 % 3 =
     * 1. An empty list would divide by zero, but getItemCount returns 0 then, so no position is
     * bound.
     */
    fun getWrappedPosition(position: Int): Int {
        return position % items.size
    }

    override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
        // Binding goes through the wrapped index because positions run far past the real list
        // size.
        items[getWrappedPosition(position)].let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_home_post_lists_item, parent, false)
        return PosterViewHolder(inflate)
    }

    fun setItems(lists: List<HomeContentItem>) {
        this.items = lists
        // The whole list is refreshed, not just the changed rows.
        notifyDataSetChanged()
    }

    class PosterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val cover: SimpleDraweeViewWithShadow = itemView.findViewById(R.id.image)

        fun bind(item: HomeContentItem) {
            cover.setImageURI(item.imageUrl)
            // Storing the item in the tag lets onClick read it back without keeping a separate
            // field.
            itemView.tag = item
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (v != null && v.tag != null) {
                // Clicks do nothing unless the host context is a ComicBaseActivity.
                if (itemView.context is ComicBaseActivity && v.tag is HomeContentItem) {
                    val tag = v.tag as HomeContentItem
                    (itemView.context as ComicBaseActivity).handleUrl(tag.actionUrl)
                }
            }
        }
    }
}
