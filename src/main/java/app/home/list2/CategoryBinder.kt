/*
 * Binds a HomeItem as a titled section with a one-column list of its entries, an optional more
 * link and an optional replace button. A full bind draws everything, including the replace button.
 * A bind with payloads redraws the title, list and more link but leaves the replace button as it
 * was last set. A tap on the more link goes through this holder's onClick, which reads the
 * HomeItem from the view's tag and opens its moreLink through the host ComicBaseActivity. A tap on
 * the replace button hands the button, tagged with its item, to replaceCallback, spins the icon
 * and reports the change.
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
import app.home.list.HomeListAdapter
import analytics.LogDispatcher
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeItem

/**
 * sectionType goes to the inner list adapter and to the section change report. replaceCallback
 * receives the clicked replace button, whose tag is the bound HomeItem.
 */
class CategoryBinder(
    val sectionType: Int,
    val replaceCallback: (View) -> Unit
) : com.drakeet.multitype.ItemViewBinder<HomeItem, CategoryBinder.CategoryViewHolder>() {

    override fun onBindViewHolder(holder: CategoryViewHolder, item: HomeItem) {
        holder.bindItem(item, true)
    }

    override fun onBindViewHolder(
        holder: CategoryViewHolder,
        item: HomeItem,
        payloads: List<Any>
    ) {
        // Any non-empty payload list counts as a partial update, whatever the payload objects are.
        if (payloads.isNotEmpty()) {
            holder.bindItem(item, false)
        } else {
            // With no payloads, the base ItemViewBinder forwards to the two-argument bind, which
            // is a full redraw.
            super.onBindViewHolder(holder, item, payloads)
        }
    }

    override fun onCreateViewHolder(
        layoutInflater: LayoutInflater,
        parent: ViewGroup
    ): CategoryViewHolder {
        val view = layoutInflater.inflate(R.layout.fragment_home_list_data, parent, false)
        return CategoryViewHolder(view)
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val titleView: TextView = itemView.findViewById(R.id.home_item_category_title_view)
        private val moreView: TextView = itemView.findViewById(R.id.home_item_more_categoty_view)
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)
        private val replaceButton: LinearLayout = itemView.findViewById(R.id.btn_replace)
        private val replaceIcon: ImageView = itemView.findViewById(R.id.replace_icon)

        private val adapter = HomeListAdapter(sectionType)
        private val bottomSpacing = itemView.resources.getDimension(R.dimen.home_item_item2item_bottom).toInt()

        init {
            // A grid with one span lays out as a vertical list, but the decoration below reads
            // spanCount, so changing the span count here changes which items count as the last
            // row.
            recyclerView.layoutManager = GridLayoutManager(itemView.context, 1)
            recyclerView.adapter = adapter

            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    outRect.left = 0
                    outRect.right = 0
                    outRect.top = 0
                    // With one span, only the final item gets no bottom gap: with 4 items,
                    // position 3 gives 4 - 3 = 1 ≤ 1. A view with no adapter position yields -1,
                    // which gets bottomSpacing.
                    val itemPosition = parent.getChildAdapterPosition(view)
                    val itemCount = parent.adapter?.itemCount ?: 0
                    val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
                    if (itemCount - itemPosition <= spanCount) {
                        outRect.bottom = 0
                    } else {
                        outRect.bottom = bottomSpacing
                    }
                }
            })
        }

        fun bindItem(item: HomeItem, showReplaceButton: Boolean) {
            // categoryId is set before setItems, so the adapter already holds the current category
            // when the new entries are bound.
            adapter.categoryId = item.categoryId
            titleView.text = item.title
            adapter.setItems(item.data)

            if (item.moreLink.isNullOrEmpty()) {
                moreView.visibility = View.GONE
            } else {
                // When moreLink is empty, the view is only hidden; its old tag and listener stay,
                // but a GONE view receives no taps.
                moreView.visibility = View.VISIBLE
                moreView.tag = item
                moreView.setOnClickListener(this)
            }

            if (showReplaceButton) {
                if (item.isTakeTurns) {
                    replaceButton.visibility = View.VISIBLE
                    replaceButton.tag = item
                    // Every full bind replaces the previous listener. The new one captures this
                    // bind's item, so the report names the current category.
                    replaceButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            replaceCallback(v)
                            val anim =
                                ObjectAnimator.ofFloat(replaceIcon, "rotation", 0F, -180F)
                            anim.setInterpolator(LinearInterpolator())
                            anim.setDuration(500L)
                            anim.start()
                            LogDispatcher.reportHomeSectionChange(itemView.context, sectionType, item.categoryId)
                        }
                    })
                } else {
                    replaceButton.visibility = View.GONE
                }
            }
        }

        override fun onClick(v: View?) {
            if (v == null || v.tag == null) {
                return
            }
            // Taps do nothing unless the host context is a ComicBaseActivity.
            if (itemView.context is ComicBaseActivity) {
                val item = v.tag
                // Only a HomeItem tag is handled, and the more view gets this listener only when
                // moreLink is non-empty.
                if (item is HomeItem) {
                    (itemView.context as ComicBaseActivity).handleUrl(item.moreLink)
                }
            }
        }
    }
}
