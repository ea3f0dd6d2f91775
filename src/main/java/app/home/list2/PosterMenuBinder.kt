/*
 * Binds a HomeItem's data as a five-column grid of menu entries through HomeMenuAdapter. The grid,
 * its spacing decoration and the adapter are set up once per holder, and each bind only swaps the
 * adapter's items. The decoration splits sidePadding between neighboring cells by column and drops
 * the bottom gap on the last row.
 */
package app.home.list2

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.list.HomeMenuAdapter
import com.book.fiction.R
import com.sysato.comic.home.model.HomeItem

class PosterMenuBinder(
    val menuType: Int
) : com.drakeet.multitype.ItemViewBinder<HomeItem, PosterMenuBinder.PosterMenuViewHolder>() {

    override fun onBindViewHolder(holder: PosterMenuViewHolder, item: HomeItem) {
        holder.bindItem(item)
    }

    override fun onCreateViewHolder(
        layoutInflater: LayoutInflater,
        parent: ViewGroup
    ): PosterMenuViewHolder {
        val view = layoutInflater.inflate(R.layout.fragment_home_poster_menus, parent, false)
        return PosterMenuViewHolder(view)
    }

    inner class PosterMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)
        private val adapter = HomeMenuAdapter(menuType)

        private val bottomSpacing = itemView.resources.getDimension(R.dimen.home_item_item2item_bottom).toInt()

        private val sidePadding = itemView.resources.getDimension(R.dimen.home_item_binder2_item2item_padding).toInt()

        init {
            // The five spans must match the literal 5 in the decoration's column switch, which
            // does not read spanCount.
            recyclerView.layoutManager = GridLayoutManager(itemView.context, 5, RecyclerView.VERTICAL, false)
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val itemPosition = parent.getChildAdapterPosition(view)
                    // Each cell's left plus right inset is two thirds of sidePadding, so all
                    // columns shrink equally. With sidePadding 30, column 0 gets 0/20, columns 1
                    // to 3 get 10/10 and column 4 gets 20/0, making the outer gaps 30 and the
                    // inner gaps 20.
                    when (itemPosition % 5) {
                        0 -> {
                            outRect.left = 0
                            outRect.right = sidePadding * 2 / 3
                        }
                        1, 2, 3 -> {
                            outRect.left = sidePadding * 1 / 3
                            outRect.right = sidePadding * 1 / 3
                        }
                        4 -> {
                            outRect.left = sidePadding * 2 / 3
                            outRect.right = 0
                        }
                    }
                    outRect.top = 0
                    // With 12 items and 5 spans, (12 - 1) / 5 = 2, so positions 10 and 11 form the
                    // last row.
                    val itemCount = parent.adapter?.itemCount ?: 0
                    val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
                    // Items of the last row get no bottom gap. Every earlier item gets
                    // bottomSpacing.
                    if (itemPosition / spanCount == (itemCount - 1) / spanCount) {
                        outRect.bottom = 0
                    } else {
                        outRect.bottom = bottomSpacing
                    }
                }
            })
            // The adapter is attached after the layout manager and decoration, so the first layout
            // already uses both.
            recyclerView.adapter = adapter
        }

        fun bindItem(item: HomeItem) {
            adapter.setItems(item.data)
        }
    }
}
