/*
 * Binds one HomeItem into a row holding a title and a nested three-column grid of covers. Each
 * ViewHolder creates its own HomeCoverAdapter from the binder's category and reuses it across
 * binds. Binding passes the item's categoryId to the adapter as select, then its data as items. An
 * item decoration sets each cell's spacing from its column and row.
 */
package app.home.list2

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.list.HomeCoverAdapter
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeItem
import com.drakeet.multitype.ItemViewBinder

class HomeCategoryBinder(val category: Int) :
    ItemViewBinder<HomeItem, HomeCategoryBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: HomeItem) =
        holder.bindItem(item)

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val root = inflater.inflate(R.layout.fragment_home_list_binder7, parent, false)
        return ViewHolder(root)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val titleView: TextView =
            itemView.findViewById(R.id.home_item_category_title_view)
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)

        /**
         * Inner class, so it reads the enclosing binder's category.
         */
        private val adapter = HomeCoverAdapter(category)
        /**
         * getDimension gives pixels as a float; toInt truncates.
         */
        private val bottomSpacing =
            itemView.resources.getDimension(R.dimen.home_item_item2item_bottom).toInt()
        private val paddingSize =
            itemView.resources.getDimension(R.dimen.padding_10_size).toInt()

        init {
            recyclerView.layoutManager = GridLayoutManager(itemView.context, 3)
            recyclerView.adapter = adapter
            // Spreads the horizontal padding over three columns; the last row gets no bottom spacing.
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildAdapterPosition(view)
                    // With paddingSize 30: column 0 gets 0 and 20, column 1 gets 10 and 10, column
                    // 2 gets 20 and 0. Each cell loses 20 in total, so all columns stay equally
                    // wide, and each gap between neighbours is 30.
                    when (position % 3) {
                        0 -> {
                            outRect.left = 0
                            outRect.right = paddingSize * 2 / 3
                        }
                        1 -> {
                            outRect.left = paddingSize / 3
                            outRect.right = paddingSize / 3
                        }
                        else -> {
                            outRect.left = paddingSize * 2 / 3
                            outRect.right = 0
                        }
                    }
                    outRect.top = 0
                    val itemCount = (parent.adapter?.itemCount ?: 0)
                    // For 7 items and 3 spans, the last row is (7-1)/3 = 2, so position 6 gets 0
                    // and position 5 gets bottomSpacing.
                    val gridSpanCount = (parent.layoutManager as GridLayoutManager).spanCount
                    // Positions in the last row get no bottom spacing.
                    if (position / gridSpanCount == (itemCount - 1) / gridSpanCount) {
                        outRect.bottom = 0
                    } else {
                        outRect.bottom = bottomSpacing
                    }
                }
            })
        }

        fun bindItem(item: HomeItem) {
            // select is assigned before items, so it is already set when the new list arrives.
            adapter.select = item.categoryId
            titleView.text = item.title
            adapter.items = item.data
        }

        /**
         * Acts only when the tag is a HomeItem and the context is a ComicBaseActivity; otherwise the
         * click is ignored.
         */
        override fun onClick(v: View?) {
            if (v != null && v.tag != null) {
                if (itemView.context is ComicBaseActivity && v.tag is HomeItem) {
                    val item = v.tag as HomeItem
                    (itemView.context as ComicBaseActivity).handleUrl(item.moreLink)
                }
            }
        }
    }
}
