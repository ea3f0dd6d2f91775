/*
 * Shows the home interests result as one list row that holds a three-column grid of interest
 * entries. Each created holder owns its own InterestAdapter, built with the constructor's
 * callback, and its own spacing decoration. Binding a row only swaps the grid's items, so the
 * layout manager and decoration are set up once per holder.
 */
package com.sysato.comic.layouts.dialog.interest

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.drakeet.multitype.ItemViewBinder

/**
 * context is used for the grid layout manager and for reading the padding dimension; callback is
 * passed unchanged to every holder's adapter.
 */
class InterestBinder(private val context: Context, private val callback: (Int, Boolean) -> Unit) :
    ItemViewBinder<ApiHomeInterestsResult, InterestBinder.InterestViewHolder>() {


    inner class InterestViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)
        private val adapter = InterestAdapter(callback)

        init {
            // The span count of 3 here must match the hard-coded modulo 3 in getItemOffsets, which
            // picks the column from the position.
            recyclerView.layoutManager = GridLayoutManager(context, 3)
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {

                // Read lazily on the first offset pass and truncated to whole pixels by toInt.
                private val mItemPadding: Int by lazy {
                    context.resources.getDimension(R.dimen.padding_12_size).toInt()
                }

                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val pos = parent.getChildLayoutPosition(view)
                    // With P as mItemPadding, each column's left and right offsets add up to 2P/3,
                    // so all cells shrink equally, and facing sides add up to P. With P = 12 px,
                    // column 0 gets right 8, column 1 gets left 4 and right 4, and column 2 gets
                    // left 8, which gives 12 px gaps.
                    when (pos % 3) {
                        0 -> {
                            outRect.left = 0
                            outRect.top = 0
                            outRect.right = mItemPadding * 2 / 3
                            outRect.bottom = mItemPadding
                        }

                        1 -> {
                            outRect.left = mItemPadding * 1 / 3
                            outRect.top = 0
                            outRect.right = mItemPadding * 1 / 3
                            outRect.bottom = mItemPadding
                        }

                        2 -> {
                            outRect.left = mItemPadding * 2 / 3
                            outRect.top = 0
                            outRect.right = 0
                            outRect.bottom = mItemPadding
                        }
                    }
                    // (itemCount - 1) / spanCount is the row index of the last item. With 7 items
                    // and 3 spans, only position 6 lies in row 2, so only it gets the larger
                    // bottom.
                    val itemCount = parent.adapter?.itemCount ?: 0
                    val lm = (parent.layoutManager as GridLayoutManager)
                    // Applies to the items of the last row.
                    if (pos / lm.spanCount == (itemCount - 1) / lm.spanCount) {
                        // Integer division runs before the multiply: P = 12 gives 28, P = 30 gives
                        // 2 * 28 = 56, and any P below 12 gives 0.
                        outRect.bottom = mItemPadding / 12 * 28
                    }
                }
            })
        }

        fun bind(item: ApiHomeInterestsResult) {
            // Replaces the grid's items with the result's data list; the layout manager and
            // decoration from init are reused.
            adapter.setItems(item.data)
        }
    }

    override fun onBindViewHolder(holder: InterestViewHolder, item: ApiHomeInterestsResult) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InterestViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = inflater.inflate(R.layout.interest_item_binder, parent, false)

        return InterestViewHolder(view)
    }
}
