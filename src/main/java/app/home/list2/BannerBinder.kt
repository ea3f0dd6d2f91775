/*
 * Renders a HomeItem's data as an auto-advancing banner in a ViewPager2 with a page indicator. The
 * binder starts the timer when a banner row is attached to the window and cancels it when the row
 * is detached; binding restarts it too. A single Runnable posted on the row view moves one page
 * forward after delayMillis and reposts itself. startAutoScroll removes any pending post first, so
 * at most one is queued per holder. Dragging stops the timer, and the end of a drag restarts it.
 */
package app.home.list2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.home.list.HomeContentAdapter
import com.book.fiction.R
import com.sysato.comic.home.model.HomeContentItem
import com.sysato.comic.home.model.HomeItem
import com.rd.PageIndicatorView

class BannerBinder : com.drakeet.multitype.ItemViewBinder<HomeItem, BannerBinder.BannerViewHolder>() {

    override fun onBindViewHolder(holder: BannerViewHolder, item: HomeItem) {
        holder.bindItems(item.data)
    }

    override fun onCreateViewHolder(
        layoutInflater: LayoutInflater,
        parent: ViewGroup
    ): BannerViewHolder {
        val itemView = layoutInflater.inflate(R.layout.fragment_home_post_lists, parent, false)
        return BannerViewHolder(itemView)
    }

    override fun onViewAttachedToWindow(holder: BannerViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.startAutoScroll()
    }

    override fun onViewDetachedFromWindow(holder: BannerViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.stopAutoScroll()
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewPager: ViewPager2 = itemView.findViewById(R.id.view_pager2)
        private val adapter: HomeContentAdapter = HomeContentAdapter()
        private val indicator: PageIndicatorView = itemView.findViewById(R.id.page_indicator)

        private val delayMillis = 3000

        init {
            viewPager.setAdapter(adapter)
            // pauses auto scrolling while the user drags and keeps the indicator in sync
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Remembers whether the last state seen was a drag, with -1 meaning none yet. Only
                // leaving the dragging state restarts the timer, so state changes caused by
                // automatic paging never repost it.
                private var scrollState = -1
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        scrollState = state
                        stopAutoScroll()
                    } else if (scrollState == ViewPager2.SCROLL_STATE_DRAGGING) {
                        startAutoScroll()
                        scrollState = state
                    }
                }

                override fun onPageSelected(position: Int) {
                    indicator.selection = adapter.getWrappedPosition(position)
                }
            })
        }

        fun bindItems(lists: List<HomeContentItem>) {
            // An empty list leaves the previous pages, indicator count and timer as they were.
            if (lists.isEmpty()) return
            indicator.count = lists.size
            adapter.setItems(lists)
            adapter.notifyDataSetChanged()
            // start far into the looping range, or snap back to the first page of the current round
            if (viewPager.currentItem == 0) {
                // A pager still on page 0 jumps to size * 1000, e.g. 5 items puts it on page 5000.
                viewPager.currentItem = lists.size * 1000
            } else {
                // Rounds down to the start of the current cycle without animation: with 5 items on
                // page 5003, 5003 - 3 = 5000.
                val position: Int = viewPager.currentItem - viewPager.currentItem % lists.size
                viewPager.setCurrentItem(position, false)
            }

            startAutoScroll()
        }

        private val autoScrollTask = object : Runnable {
            override fun run() {
                // Advances one page with the default smooth scroll, then schedules the next step.
                viewPager.currentItem = viewPager.currentItem + 1
                startAutoScroll()
            }
        }

        fun startAutoScroll() {
            if (viewPager.adapter == null) {
                return
            }
            stopAutoScroll()
            itemView.postDelayed(autoScrollTask, delayMillis.toLong())
        }

        fun stopAutoScroll() {
            itemView.removeCallbacks(autoScrollTask)
        }
    }
}
