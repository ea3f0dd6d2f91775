/*
 * Shows HomeContentItem entries as rows with a cover, title and subtitle, plus an intro, tags and
 * count text when present, and opens an entry when its row is tapped. Assigning items refreshes
 * the list. RecyclerView then sizes it from getItemCount, creates holders that look up their views
 * once, and binds each row. Binding stores the item in the row's tag, and onClick reads it back
 * from there to navigate and send the click reports.
 */
package app.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsUtil
import analytics.LogDispatcher
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeContentItem
import com.sysato.comic.logics.EventSender
import com.sysato.comic.view.SimpleDraweeViewWithShadow

/**
 * Adapter for single-column list rows. categoryId is used only by the click analytics.
 */
internal class SingleColumnAdapter(
    val categoryId: Int
) : RecyclerView.Adapter<SingleColumnAdapter.ItemViewHolder>() {
    /**
     * The rows refresh only when a new list is assigned: the setter calls notifyDataSetChanged, so
     * every visible row is rebound without item animations.
     */
    var items: List<HomeContentItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * The section (HomeItem.categoryId) of these rows. Nothing reads it: the position that the
     * clicks report is the view holder's own.
     */
    var sectionId: Int = 0

    override fun onBindViewHolder(holder: ItemViewHolder, index: Int) {
        // index stays within 0 until items.size, because getItemCount returns items.size.
        holder.bind(items[index])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.home_content_type6_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val imageView = itemView.findViewById<SimpleDraweeViewWithShadow>(R.id.cartoon_list_item_cover)
        private val titleView = itemView.findViewById<TextView>(R.id.cartoon_list_item_title)
        private val authorView = itemView.findViewById<TextView>(R.id.cartoon_list_item_author)
        private val introView = itemView.findViewById<TextView>(R.id.cartoon_list_item_intro)
        private val numberView = itemView.findViewById<TextView>(R.id.cartoon_list_item_number)
        private val typeView = itemView.findViewById<TextView>(R.id.cartoon_list_item_type)

        fun bind(item: HomeContentItem) {
            // The tag carries the bound item to onClick, so a reused holder opens the item it
            // currently shows, not one it showed before.
            itemView.tag = item
            itemView.setOnClickListener(this)

            imageView.setImageURI(item.imageUrl)
            titleView.text = item.title
            authorView.text = item.subTitle
            // Both VISIBLE and GONE are set because holders are reused: a row hidden for a null
            // description would stay hidden after being rebound to an item that has one.
            if (item.description.isNullOrEmpty()) {
                introView.visibility = View.GONE
            } else {
                introView.visibility = View.VISIBLE
                introView.text = item.description
            }

            if (item.tags.isNullOrEmpty()) {
                typeView.visibility = View.GONE
            } else {
                typeView.visibility = View.VISIBLE
                typeView.text = item.tags
            }

            if (item.showStr.isNullOrEmpty()) {
                numberView.visibility = View.GONE
            } else {
                numberView.visibility = View.VISIBLE
                numberView.text = item.showStr
            }
        }

        override fun onClick(view: View?) {
            // Clicks do nothing unless the host context is a ComicBaseActivity.
            if (null == view || null == view.tag || itemView.context !is ComicBaseActivity) return
            if (view.tag is HomeContentItem) {
                val item = view.tag as HomeContentItem
                // With no actionUrl, the link is built from id and type, and the report names the
                // item's type and id. With an actionUrl, that URL is opened and the report gets -1
                // for both.
                if (item.actionUrl.isNullOrEmpty()) {
                    (itemView.context as ComicBaseActivity).handleUrl(
                        (itemView.context as ComicBaseActivity).buildUrlByTypeNoEpisode(item.id, item.type, true)
                    )
                    LogDispatcher.reportHomeCartoonClick(
                        itemView.context, categoryId, position, AnalyticsUtil.getTypeName(item.type),
                        item.id
                    )
                } else {
                    (itemView.context as ComicBaseActivity).handleUrl(item.actionUrl)
                    LogDispatcher.reportHomeCartoonClick(itemView.context, categoryId,
                        position, AnalyticsUtil.getTypeName(-1), -1)
                }

                // This runs on both branches and passes actionUrl as it is, even when null or
                // empty.
                EventSender.sendEvent2(itemView.context, item.id, item.actionUrl)
            }
        }
    }
}
