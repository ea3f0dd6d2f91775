/*
 * Binds a HomeItem section into a card with a title, a more link, a replace button and a nested
 * vertical list of the section's entries. Each holder sets up its nested RecyclerView once in
 * init, with a linear layout, a SingleColumnAdapter and a spacing decoration. bind then swaps in
 * the section's data. A full bind also sets up the replace button, but a payload bind does not.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.LogDispatcher
import app.home.list.SingleColumnAdapter
import com.book.fiction.R
import com.sysato.comic.home.model.HomeItem
import com.drakeet.multitype.ItemViewBinder

/**
 * categoryId goes to each holder's SingleColumnAdapter and to the section-change report. Both
 * callbacks receive the view that was clicked.
 */
internal class LinearCategoryAdapter(
    val categoryId: Int,
    val replaceCallBack: (View) -> Unit,
    val moreClickCallback: (View) -> Unit
) : ItemViewBinder<HomeItem, LinearCategoryAdapter.LinearViewHolder>() {

    override fun onBindViewHolder(holder: LinearViewHolder, item: HomeItem) {
        holder.bind(item, true)
    }

    /**
     * A non-empty payload is a partial refresh, and the replace button keeps the state of the last
     * full bind. An empty payload goes to the base implementation, which in MultiType ends in the
     * two-argument overload and a full bind.
     */
    override fun onBindViewHolder(
        holder: LinearViewHolder,
        item: HomeItem,
        payloads: List<Any>
    ) {
        if (payloads.isNotEmpty()) {
            holder.bind(item, false)
        } else {
            super.onBindViewHolder(holder, item, payloads)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): LinearViewHolder {
        return LinearViewHolder(
            inflater.inflate(
                R.layout.fragment_home_list_data_binder6,
                parent,
                false
            )
        )
    }

    internal inner class LinearViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val categoryTitle: TextView = itemView.findViewById(R.id.home_item_category_title_view)
        private val moreView: TextView = itemView.findViewById(R.id.home_item_more_categoty_view)
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)
        private val replaceButton: LinearLayout = itemView.findViewById(R.id.btn_replace)
        private val replaceIcon: ImageView = itemView.findViewById(R.id.replace_icon)
        private val innerAdapter: SingleColumnAdapter =
            SingleColumnAdapter(categoryId)
        /**
         * getDimension returns pixels as a float and toInt truncates them. With 24 px, each row
         * except the last gets 12 px below it.
         */
        private val bottom = itemView.resources.getDimension(R.dimen.home_item_item2item_bottom).toInt()

        init {
            recyclerView.layoutManager = LinearLayoutManager(itemView.context)
            recyclerView.adapter = innerAdapter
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
                    // The last entry gets no bottom gap, so a section of 4 entries has gaps only
                    // below positions 0 to 2.
                    val pos = parent.getChildAdapterPosition(view)
                    val count = parent.adapter?.itemCount ?: 0
                    // 最底部item底部无padding
                    if (pos == count - 1) {
                        outRect.bottom = 0
                    } else {
                        outRect.bottom = bottom / 2
                    }
                }
            })
        }

        fun bind(item: HomeItem, bindReplace: Boolean) {
            innerAdapter.sectionId = item.categoryId
            categoryTitle.text = item.title
            innerAdapter.items = item.data

            // A fresh wrapper around moreClickCallback is set on every bind, payload binds
            // included. Unlike the grid binders, this one never hides moreView and never sets its
            // tag.
            moreView.setOnClickListener(CallbackClickListener(moreClickCallback))

            if(bindReplace) {
                if (item.isTakeTurns) {
                    replaceButton.visibility = View.VISIBLE
                    // The tag lets replaceCallBack read the section from the clicked view. The
                    // listener captures this item, so the report below uses it even after later
                    // payload binds.
                    replaceButton.tag = item
                    replaceButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            replaceCallBack(v)
                            // The rotation restarts from 0 on every click, so each click replays
                            // the same 500 ms counter-clockwise half turn rather than adding to
                            // it.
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
    }
}
