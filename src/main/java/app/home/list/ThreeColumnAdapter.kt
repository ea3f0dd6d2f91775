/*
 * Lays out HomeContentItem entries as grid cells with a cover, title, optional subtitle and an
 * optional coloured corner tag, and opens an entry when its cell is tapped. Assigning items
 * refreshes all cells. Each holder finds its views once, and bind fills them for whichever item it
 * is given. The bound item is kept in the cell's tag, where onClick picks it up to navigate and
 * send the click reports.
 */
package app.home.list

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsUtil
import analytics.LogDispatcher
import app.util.log.Logger
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeContentItem
import com.sysato.comic.logics.EventSender
import com.sysato.comic.view.SimpleDraweeViewWithShadow

/**
 * Adapter for three-column home rows. categoryId is used only by the click analytics.
 */
internal class ThreeColumnAdapter(
    val categoryId: Int
) : RecyclerView.Adapter<ThreeColumnAdapter.ItemViewHolder>() {
    /**
     * Replacing the list is the only thing that refreshes the cells: notifyDataSetChanged rebinds
     * every visible one at once.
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
        holder.bind(items[index])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_home_list_data_item_three_column, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val imageView = itemView.findViewById<SimpleDraweeViewWithShadow>(R.id.home_item_cover_view)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val subTitleView = itemView.findViewById<TextView>(R.id.tv_subtitle)
        private val typeView = itemView.findViewById<ImageView>(R.id.iv_type)
        private val typeBgView = itemView.findViewById<ImageView>(R.id.iv_type_bg)
        private val tagView = itemView.findViewById<TextView>(R.id.tag)

        fun bind(item: HomeContentItem) {
            imageView.setImageURI(item.imageUrl)
            titleView.text = item.title
            // The subtitle is hidden for null or "" and shown again otherwise, since a reused
            // holder may still have it hidden from its last item.
            if (item.subTitle.isNullOrEmpty()) {
                subTitleView.visibility = View.GONE
            } else {
                subTitleView.visibility = View.VISIBLE
                subTitleView.text = item.subTitle
            }

            // onClick reads the item from this tag, so a click always acts on the item bound most
            // recently.
            itemView.tag = item
            itemView.setOnClickListener(this)
            // The tag shows only when subscript exists and both its color and text are non-empty;
            // every other case hides it, so a reused cell never keeps a stale tag.
            if (item.subscript != null) {
                if (item.subscript.color.isNotEmpty() && item.subscript.text.isNotEmpty()) {
                    tagView.visibility = View.VISIBLE
                    tagView.text = item.subscript.text
                    try {
                        // parseColor accepts forms such as "#RRGGBB". Input like "#12" throws
                        // IllegalArgumentException, which is logged, and the tag is hidden even
                        // though its text was already set.
                        val m = Color.parseColor(item.subscript.color)
                        (tagView.background as GradientDrawable).setColor(m)
                    } catch (e: IllegalArgumentException) {
                        Logger.error(
                            "setCartoonsRecommend: " + e.message + " | parseColorException = "
                                    + item.subscript.color
                        )
                        tagView.visibility = View.GONE
                    }
                } else {
                    tagView.visibility = View.GONE
                }
            } else {
                tagView.visibility = View.GONE
            }
        }

        override fun onClick(view: View?) {
            // Clicks do nothing unless the host context is a ComicBaseActivity.
            if (null == view || null == view.tag || itemView.context !is ComicBaseActivity) return
            if (view.tag is HomeContentItem) {
                val item = view.tag as HomeContentItem
                // An empty actionUrl means the target URL is built from id and type, and the
                // report uses the item's own type and id. Otherwise actionUrl is opened and the
                // report gets -1 as both type and id.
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

                // Sent after either branch with the item's id and raw actionUrl.
                EventSender.sendEvent2(itemView.context, item.id, item.actionUrl)
            }
        }
    }
}
