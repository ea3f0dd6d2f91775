/*
 * Binds a HomeItem section as a card whose entries sit in a two-column grid, with a title, an
 * optional more link and a replace button. Each holder creates its GridLayoutManager,
 * TwoColumnAdapter and spacing decoration once in init, and each bind loads the section's category
 * id and entries into that adapter. Full binds also set up the replace button. The holder listens
 * for more-link clicks itself and passes the link to the hosting activity.
 */
package app.home.list2

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.LogDispatcher
import app.home.list.TwoColumnAdapter
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeItem
import com.drakeet.multitype.ItemViewBinder

/**
 * categoryId goes to each holder's TwoColumnAdapter and to the section-change report.
 * replaceCallBack is given the replace button, whose tag is the item.
 */
internal class TwoColumnCategoryAdapter(
    val categoryId: Int,
    val replaceCallBack: (View) -> Unit
) : ItemViewBinder<HomeItem, TwoColumnCategoryAdapter.TwoColumnViewHolder>() {

    override fun onBindViewHolder(holder: TwoColumnViewHolder, item: HomeItem) {
        holder.bind(item, true)
    }

    /**
     * Payload binds call bind with bindReplace false, so the replace button is not touched.
     * Without a payload, MultiType's base implementation routes to the two-argument overload for a
     * full bind.
     */
    override fun onBindViewHolder(
        holder: TwoColumnViewHolder,
        item: HomeItem,
        payloads: List<Any>
    ) {
        if (payloads.isNotEmpty()) {
            holder.bind(item, false)
        } else {
            super.onBindViewHolder(holder, item, payloads)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): TwoColumnViewHolder {
        return TwoColumnViewHolder(
            inflater.inflate(
                R.layout.fragment_home_list_data,
                parent,
                false
            )
        )
    }

    internal inner class TwoColumnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val categoryTitle: TextView = itemView.findViewById(R.id.home_item_category_title_view)
        private val moreView: TextView = itemView.findViewById(R.id.home_item_more_categoty_view)
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)
        private val replaceButton: LinearLayout = itemView.findViewById(R.id.btn_replace)
        private val replaceIcon: ImageView = itemView.findViewById(R.id.replace_icon)
        private val innerAdapter: TwoColumnAdapter =
            TwoColumnAdapter(categoryId)
        private val bottom = itemView.resources.getDimension(R.dimen.home_item_item2item_bottom).toInt()
        private val padding = itemView.resources.getDimension(R.dimen.home_item_item2item_padding).toInt()

        init {
            // The span of 2 must agree with the pos % 2 column test in the decoration below.
            recyclerView.layoutManager = GridLayoutManager(itemView.context, 2)
            recyclerView.adapter = innerAdapter
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Even positions are the left column, which holds only while each entry fills
                    // one cell. With 30 px padding, each side of the gap gets 15, so the gap is 30
                    // and each cell loses 15 px. Integer division truncates, so 31 px still gives
                    // a 30 px gap.
                    val pos = parent.getChildAdapterPosition(view)
                    // split the horizontal padding between the two columns
                    if (pos % 2 == 0) {
                        outRect.left = 0
                        outRect.right = padding / 2
                    } else {
                        outRect.left = padding / 2
                        outRect.right = 0
                    }
                    outRect.top = 0
                    // The formula gives the size of the last row. With count 5 that is 1, so only
                    // position 4 has no bottom gap; with count 4 it is 2, so positions 2 and 3
                    // have none. An empty list gives a threshold of 0.
                    val count = parent.adapter?.itemCount ?: 0
                    val layoutManager = parent.layoutManager as GridLayoutManager
                    // 最底部item底部无padding
                    if (pos >= count - ((count - 1) % layoutManager.spanCount + 1)) {
                        outRect.bottom = 0
                    } else {
                        outRect.bottom = bottom
                    }

                }
            })
        }

        fun bind(item: HomeItem, bindReplace: Boolean) {
            innerAdapter.sectionId = item.categoryId
            categoryTitle.text = item.title
            innerAdapter.items = item.data

            // An empty or null moreLink hides the view. Otherwise the item goes into the tag,
            // which onClick later reads.
            if (item.moreLink.isNullOrEmpty()) {
                moreView.visibility = View.GONE
            } else {
                moreView.visibility = View.VISIBLE
                moreView.tag = item
                moreView.setOnClickListener(this)
            }

            // On payload binds, the replace button keeps what the last full bind set, including
            // the item captured by its listener.
            if(bindReplace) {
                if (item.isTakeTurns) {
                    replaceButton.visibility = View.VISIBLE
                    replaceButton.tag = item
                    replaceButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            replaceCallBack(v)
                            // The rotation starts at 0 on every click, so repeated clicks replay
                            // the same 500 ms half turn instead of accumulating.
                            val animator = ObjectAnimator.ofFloat(replaceIcon, "rotation", 0f, -180f)
                            animator.interpolator = LinearInterpolator()
                            animator.duration = 500
                            animator.start()

                            LogDispatcher.reportHomeSectionChange(itemView.context, categoryId, item.categoryId)
                        }
                    })
                } else {
                    replaceButton.visibility = View.GONE
                }
            }
        }

        /**
         * Opens the more link only if the tag is a HomeItem and the item view's context is itself
         * a ComicBaseActivity. A wrapped context is ignored.
         */
        override fun onClick(v: View?) {
            v ?: return
            v.tag ?: return
            if(itemView.context is ComicBaseActivity) {
                if(v.tag is HomeItem) {
                    // bind rewrites the tag each time, payload binds included, so the opened link
                    // is always the latest one.
                    val item = v.tag as HomeItem
                    (itemView.context as ComicBaseActivity).handleUrl(item.moreLink)
                }
            }
        }
    }
}
