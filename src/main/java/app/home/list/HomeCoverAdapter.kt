/*
 * Shows a list of HomeContentItem covers, each with a title and an optional colored tag, and
 * routes taps to the hosting ComicBaseActivity. Assigning items replaces the whole list and
 * redraws every row. The inner ContentViewHolder reads the adapter's listType and select when a
 * tap happens, so a later change to select affects the reports of later taps. Binding stores the
 * item in the row's tag. The click handler reads it back from there to choose between the item's
 * own action URL and one built from its id and type, then reports the click.
 */
package app.home.list

import analytics.AnalyticsUtil
import analytics.LogDispatcher
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.facebook.drawee.view.SimpleDraweeView
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeContentItem
import com.sysato.comic.logics.EventSender
import app.util.log.Logger

/**
 * listType plays no part in layout or binding; it is only passed into each click report.
 */
class HomeCoverAdapter(
    val listType: Int
) : RecyclerView.Adapter<HomeCoverAdapter.ContentViewHolder>() {
    var items: List<HomeContentItem> = listOf()
        set(value) {
            field = value
            // Any assignment, even of an equal list, triggers a full rebind because
            // notifyDataSetChanged gives RecyclerView no per-item changes.
            notifyDataSetChanged()
        }

    /**
     * Not read during binding; its current value is sent with each click report, so callers set it
     * before taps happen.
     */
    var select: Int = 0

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val root: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_list_binder7, parent, false)
        return ContentViewHolder(root)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ContentViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(
        itemView
    ), View.OnClickListener {
        private val cover: SimpleDraweeView
        private val title: TextView
        private val tagView: TextView
        fun bindItem(item: HomeContentItem) {
            cover.setImageURI(item.imageUrl)
            title.text = item.title
            // The row's tag carries the bound item to onClick; a row without a tag ignores taps.
            itemView.tag = item
            itemView.setOnClickListener(this)
            val subscriptMessage = item.subscript
            if (subscriptMessage != null) {
                // The tag shows only when the subscript exists and both its color and text are
                // non-empty. Every other path sets it to GONE, so a recycled row does not keep the
                // previous item's tag visible.
                if (subscriptMessage.color.isNotEmpty()
                    && subscriptMessage.text.isNotEmpty()
                ) {
                    tagView.visibility = View.VISIBLE
                    tagView.text = subscriptMessage.text
                    try {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // read, and that case logs the bad value and hides the tag; no other
                        // exception type is caught here.
                        val parseColor: Int =
                            Color.parseColor(
                                subscriptMessage.color
                            )
                        val tagBackground =
                            tagView.background as GradientDrawable
                        tagBackground.setColor(parseColor)
                    } catch (e: IllegalArgumentException) {
                        Logger.log(
                            "setCartoonsRecommend: " + e.message + " | parseColorException = " + subscriptMessage.color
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

        override fun onClick(v: View?) {
            if (v == null || v.tag == null) {
                return
            }
            // Taps do nothing unless the host context is a ComicBaseActivity, which supplies handleUrl.
            if (itemView.context is ComicBaseActivity) {
                val item = v.tag
                if (item is HomeContentItem) {
                    // Without an action URL, the target is built from the item's id and type, and
                    // the report carries the type name and the id; with a URL, the report passes
                    // -1 as both type and id.
                    if (item.actionUrl == null || item.actionUrl.isNullOrEmpty()) {
                        val activity: ComicBaseActivity = itemView.context as ComicBaseActivity
                        activity.handleUrl(
                            activity.buildUrlByTypeNoEpisode(
                                item.id,
                                item.type,
                                true
                            )
                        )
                        LogDispatcher.reportHomeCartoonClick(
                            itemView.context,
                            listType,
                            select,
                            AnalyticsUtil.getTypeName(item.type),
                            item.id
                        )

                    } else {
                        (itemView.context as ComicBaseActivity).handleUrl(item.actionUrl)
                        LogDispatcher.reportHomeCartoonClick(
                            itemView.context,
                            listType,
                            select,
                            AnalyticsUtil.getTypeName(-1),
                            -1
                        )
                    }
                    // Runs after either branch and passes the action URL even when it is null or
                    // empty.
                    EventSender.sendEvent2(itemView.context, item.id, item.actionUrl)
                }
            }
        }

        /**
         * The lookups run when the holder is created, so every later bindItem call uses the same
         * three views.
         */
        init {
            cover = itemView.findViewById(R.id.home_item_cover_view)
            title = itemView.findViewById(R.id.tv_title)
            tagView = itemView.findViewById(R.id.tag)
        }
    }

}
