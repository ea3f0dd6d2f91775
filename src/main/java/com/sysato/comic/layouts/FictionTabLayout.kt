/*
 * Extends TabLayout so that each tab shows an inflated custom view holding a title and a notice
 * dot. The title's size, colour and weight are restyled whenever selection changes.
 * setupWithViewPager lets the base class build the tabs, then populateTabs swaps in custom views
 * styled by each tab's current selection. The layout listens to its own selection events from
 * construction, and setTabStyle restyles every tab when the shared style changes.
 */
package com.sysato.comic.layouts

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.book.fiction.R
import com.google.android.material.tabs.TabLayout

class FictionTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs), TabLayout.OnTabSelectedListener {

    /**
     * Single style shared by all tabs; it starts as STYLE_BLACK and is changed through
     * setTabStyle.
     */
    private var style: TabStyle = TabStyle.STYLE_BLACK

    private fun findNoticePoint(parent: View): ImageView {
        return parent.findViewById<ImageView>(R.id.tab_notice_point)
    }

    private fun findTitleView(parent: View): TextView {
        return parent.findViewById<TextView>(R.id.tab_text)
    }

    private fun createTabView(title: String?, selected: Boolean): View {
        // Inflating against a throwaway FrameLayout with attachToRoot false gives the root proper
        // layout params without attaching it anywhere.
        val tabLayout = LayoutInflater.from(context).inflate(R.layout.fiction_tab_layout_tab_layout, FrameLayout(context), false)
        val textView = findTitleView(tabLayout)
        textView.text = title
        applyTabStyle(textView, selected)
        return tabLayout
    }

    /**
     * The textSize setter takes scaled sp, so STYLE_WHITE selected gives 18sp, #ffffff and bold,
     * while unselected gives 16sp, #B2B2B2 and normal weight.
     */
    private fun applyTabStyle(textView: TextView, selected: Boolean) {
        if (selected) {
            textView.textSize = style.selectedSize.size.toFloat()
            textView.setTextColor(Color.parseColor(style.selectedColor.hex))
            textView.isSelected = true
            textView.typeface = if (style.selectedBold) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(Typeface.NORMAL)
        } else {
            textView.textSize = style.normalSize.size.toFloat()
            textView.setTextColor(Color.parseColor(style.normalColor.hex))
            textView.isSelected = false
            textView.typeface = if (style.normalBold) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(Typeface.NORMAL)
        }
    }

    /**
     * An out-of-range index is ignored, and so is a tab that has no custom view yet because
     * populateTabs has not run.
     */
    fun setTabNoticeVisible(index: Int, show: Boolean) {
        if (index >= 0 && tabCount > index) {
            val tab = getTabAt(index)
            tab?.customView?.let {
                findNoticePoint(it).visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * A null adapter does nothing, and an index with no matching tab is skipped; each tab's
     * starting style follows whether it is already selected.
     */
    fun populateTabs(adapter: PagerAdapter?) {
        adapter?.let {
            val count = it.count
            for (index in 0 until count) {
                getTabAt(index)?.let {
                    val title = adapter.getPageTitle(index).toString()
                    it.customView = createTabView(title, it.isSelected)
                }
            }
        }
    }

    init {
        addOnTabSelectedListener(this)
    }

    override fun onTabReselected(tab: Tab?) {
    }

    override fun onTabUnselected(tab: Tab?) {
        tab?.customView?.let {
            // Restyling happens only when the custom view's root is a ConstraintLayout; any other
            // root keeps the text it was created with.
            if (it is ConstraintLayout) {
                applyTabStyle(findTitleView(it), false)
            }
        }
    }

    override fun onTabSelected(tab: Tab?) {
        tab?.customView?.let {
            if (it is ConstraintLayout) {
                applyTabStyle(findTitleView(it), true)
            }
        }
    }

    fun setTabStyle(tabStyle: TabStyle) {
        // Passing the current style again does no work.
        if (tabStyle !== style) {
            style = tabStyle

            for (index in 0 until tabCount) {
                (getTabAt(index)?.customView as? ConstraintLayout)?.let {
                    applyTabStyle(findTitleView(it), selectedTabPosition == index)
                }
            }

            getTabAt(selectedTabPosition)?.select()
        }
    }

    override fun setupWithViewPager(viewPager: ViewPager?, autoRefresh: Boolean) {
        // The base call creates the tabs from the adapter first, so populateTabs must follow it to
        // find tabs to decorate.
        super.setupWithViewPager(viewPager, autoRefresh)

        populateTabs(viewPager?.adapter)
    }
}
