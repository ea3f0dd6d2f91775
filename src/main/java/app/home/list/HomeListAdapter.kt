/*
 * Shows one-column content items with cover, title, optional subtitle and an optional coloured
 * tag. Clicks open the item through the host ComicBaseActivity and report analytics. The report
 * uses listType, given at construction, and categoryId, which callers set on the adapter. Each
 * bind sets every view's visibility explicitly, so values left over from a recycled row do not
 * carry over.
 */
package app.home.list

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeContentItem
import com.sysato.comic.logics.EventSender
import com.sysato.comic.view.SimpleDraweeViewWithShadow
import app.util.log.Logger
import analytics.LogDispatcher
import analytics.AnalyticsUtil

/**
 * listType is used only as an analytics value in click reports.
 */
class HomeListAdapter(val listType: Int) :
    RecyclerView.Adapter<HomeListAdapter.HomeListViewHolder>() {
    private var items = listOf<HomeContentItem>()
    /**
     * Starts at 0 and is reported as-is unless the caller sets it before items are clicked.
     */
    var categoryId: Int = 0

    override fun getItemCount(): Int {
        return items.size
    }


    override fun onBindViewHolder(holder: HomeListViewHolder, position: Int) {
        items[position].let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeListViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_home_list_data_item_one_column, parent, false)
        return HomeListViewHolder(inflate)
    }

    fun setItems(items: List<HomeContentItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    inner class HomeListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val cover: SimpleDraweeViewWithShadow =
            itemView.findViewById<SimpleDraweeViewWithShadow>(R.id.home_item_cover_view)
        private val title: TextView = itemView.findViewById<TextView>(R.id.tv_title)
        private val subtitle = itemView.findViewById<TextView>(R.id.tv_subtitle)

        private val tagView = itemView.findViewById<TextView>(R.id.tag)

        fun bind(item: HomeContentItem) {
            cover.setImageURI(item.imageUrl)
            title.text = item.title
            // The subtitle is hidden when it is null or empty, so the row keeps no blank line.
            if (!item.subTitle.isNullOrEmpty()) {
                subtitle.visibility = View.VISIBLE
                subtitle.text = item.subTitle
            } else {
                subtitle.visibility = View.GONE
            }

            itemView.tag = item
            itemView.setOnClickListener(this)

            val subscript = item.subscript

            if (subscript != null) {
                // The tag shows only when both its colour and its text are non-empty; otherwise it
                // is hidden.
                if (subscript.color.isNotEmpty() && subscript.text.isNotEmpty()) {
                    tagView.visibility = View.VISIBLE
                    tagView.text = subscript.text
                    try {
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse; the catch then hides the tag.
                        val parseColor = Color.parseColor(subscript.color)
                        val background = tagView.background
                        (background as GradientDrawable).setColor(parseColor)
                    } catch (e: IllegalArgumentException) {
                        Logger.error("setCartoonsRecommend: ${e.message} | parseColorException = ${subscript.color}")
                        // The text was already set above, but the whole tag is hidden when its
                        // colour cannot be used.
                        tagView.visibility = View.GONE
                    }
                } else {
                    tagView.visibility = View.GONE
                }
            } else {
                tagView.visibility = View.GONE
            }
        }


        override fun onClick(v: View?) {
            if (v?.tag != null) {
                if (itemView.context is ComicBaseActivity && v.tag is HomeContentItem) {
                    val tag = v.tag as HomeContentItem
                    // With no actionUrl, a URL is built from the item's id and type, and the
                    // report carries the real type name and id. With an actionUrl, that URL is
                    // opened and the report uses -1 for both type and id.
                    if(tag.actionUrl.isNullOrEmpty()) {
                        (itemView.context as ComicBaseActivity).handleUrl((itemView.context as ComicBaseActivity).buildUrlByTypeNoEpisode(tag.id,tag.type,true))
                        LogDispatcher.reportHomeCartoonClick(itemView.context,listType,categoryId, AnalyticsUtil.getTypeName(tag.type),tag.id)
                    } else{
                        (itemView.context as ComicBaseActivity).handleUrl(tag.actionUrl)
                        LogDispatcher.reportHomeCartoonClick(itemView.context,listType,categoryId,AnalyticsUtil.getTypeName(-1),-1)
                    }
                    // This event is sent in both branches, even when actionUrl is null or empty.
                    EventSender.sendEvent2(itemView.context, tag.id, tag.actionUrl)
                }
            }
        }


    }
}
