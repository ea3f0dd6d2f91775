/*
 * Shows a category browser: a ViewPager of one CategoryFragment per category, with a
 * FictionTabLayout mirroring the pages. onCreate builds the toolbar, pager and view model, then
 * asks CategoryViewModel2 to load categories. The observer on its LoadState result toggles the
 * loading, error and empty views, feeds the loaded CategoryResult into CategoryPagerAdapter and
 * selects the category id passed through the intent. Page changes are debounced through the
 * handler so that only the page left open for 2000 ms is reported to LogDispatcher.
 */
package com.sysato.comic.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import analytics.LogDispatcher
import app.category.ui.CategoryFragment
import app.category.ui.CategoryRepository
import app.category.ui.CategoryViewModel2
import app.home.ApiService
import app.home.state.LoadState

import com.book.fiction.R
import com.sysato.comic.category.model.CategoryItem
import com.sysato.comic.category.model.CategoryResult
import com.sysato.comic.search.NewSearchActivity

class NewCategoryActivity : FloatButtonActivity() {
    private val mToolbar by lazy {
        findViewById<Toolbar>(R.id.toolbar)
    }
    private val category_pager by lazy { findViewById<ViewPager>(R.id.category_pager) }
    private val tab_layout by lazy { findViewById<com.sysato.comic.layouts.FictionTabLayout>(R.id.tab_layout) }
    private val loading by lazy { findViewById<View>(R.id.loading) }
    private val error by lazy { findViewById<View>(R.id.error) }
    private val empty by lazy { findViewById<View>(R.id.empty) }

    /**
     * Falls back to -1 when the intent carries no "category_id", so the pager opens at item 0
     * unless some category's id is -1.
     */
    private val mDefaultSelectedCategoryId by lazy { intent?.getIntExtra("category_id", -1) ?: -1 }
    private lateinit var mViewModel: CategoryViewModel2

    // Reports the category currently shown in the pager; posted with a delay on page change
    private val autoSwitchRunnable = Runnable {
        // The cast relies on initViews having installed CategoryPagerAdapter, which happens before
        // the page listener can post this runnable.
        val adapter = category_pager.adapter as NewCategoryActivity.CategoryPagerAdapter
        // getCategoryAt returns null while no result is loaded, so nothing is reported then.
        adapter.getCategoryAt(category_pager.currentItem)?.let {
            LogDispatcher.reportSpecialChannel(this, it.id)
        }

    }

    companion object {
        /**
         * Packs the id under the same "category_id" key that mDefaultSelectedCategoryId reads
         * back.
         */
        fun start(context: Context, categoryId: Int) {
            val intent = Intent(context, NewCategoryActivity::class.java)
            intent.putExtra("category_id", categoryId)
            context.startActivity(intent)
        }
    }

    /**
     * Order matters: initViews installs the adapter the observer checks, and loadData must follow
     * initViewModel because mViewModel is lateinit and reading it earlier throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_category)
        initToolbar()
        initActionBar()
        initViews()
        initViewModel()
        initPushMessageView()
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(
            R.menu.category_menu_layout,
            menu
        )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            exitWithTransition()
            return true
        }
        // Search opens NewSearchActivity but doesn't return true, so the result comes from
        // super.onOptionsItemSelected.
        if (item.itemId == R.id.search) {
            NewSearchActivity.start(this)

        }
        return super.onOptionsItemSelected(item)
    }

    private fun initActionBar() {
        // Non-null here because initToolbar already called setSupportActionBar.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
    }

    private fun loadData() {
        mViewModel.loadCategories()
    }

    private fun initToolbar() {
        mToolbar.setBackgroundResource(R.color.white)
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
    }

    private fun initViews() {
        category_pager.adapter = CategoryPagerAdapter(supportFragmentManager)
        tab_layout.setupWithViewPager(category_pager, true)
        category_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // do nothing...
            }

            // Removing before posting debounces: swiping from page 1 to 2 to 3 within two seconds
            // cancels the earlier posts, so only page 3 is reported.
            override fun onPageSelected(position: Int) {
                handler.removeCallbacks(autoSwitchRunnable)
                handler.postDelayed(autoSwitchRunnable, 2000L)

            }

        })

        // Tapping the error view retries by calling loadCategories again.
        error.setOnClickListener { loadData() }
    }

    private fun initViewModel() {
        mViewModel = ViewModelProviders.of(this, CategoryViewModel2.factory(
            CategoryRepository(
                ApiService.create()))
        )
            .get(CategoryViewModel2::class.java)
        mViewModel.result.observe(this, Observer {
            val pager = category_pager
            val adapter = pager.adapter
            // Drops any state that arrives while the pager lacks this adapter.
            if (adapter == null || adapter !is CategoryPagerAdapter) return@Observer
            when (it) {
                is LoadState.Loading -> {
                    loading.visibility = View.VISIBLE
                    error.visibility = View.GONE
                }
                is LoadState.Error -> {
                    loading.visibility = View.GONE
                    error.visibility = View.VISIBLE
                }
                is LoadState.Empty -> {
                    loading.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                }
                is LoadState.Normal -> {
                    loading.visibility = View.GONE
                    error.visibility = View.GONE
                    empty.visibility = View.GONE
                    // Replaces the adapter data and calls notifyDataSetChanged before the tabs are
                    // rebuilt from it.
                    adapter.apply {
                        setCategoryResult(it.data)
                    }
                    tab_layout.populateTabs(adapter!!)
                    // With ids [3, 7, 9] and a default id of 7, the pager moves to index 1. With
                    // no match it falls back to index 0.
                    if (!selectCurrentCategory(it.data.data)) {
                        pager.currentItem = 0
                    }
                }
            }
        })
    }

    /**
     * Returns at the first match, so if ids repeat, the lowest index wins.
     */
    private fun selectCurrentCategory(list: List<CategoryItem>): Boolean {
        list.forEachIndexed { index, category ->
            if (category.id == mDefaultSelectedCategoryId) {
                category_pager.currentItem = index
                return true
            }
        }
        return false
    }


    /**
     * Builds pages straight from categoryResult. Each position maps to the list entry at that
     * index, for both the fragment and the tab title.
     */
    private inner class CategoryPagerAdapter(sfm: FragmentManager): androidx.fragment.app.FragmentPagerAdapter(sfm) {
        private var categoryResult: CategoryResult? = null
        override fun getItem(position: Int): Fragment {
            // getCount is 0 while categoryResult is null, so the pager requests no items until a
            // result is set.
            return CategoryFragment.newInstance(categoryResult!!.data[position].id)
        }

        override fun getCount(): Int {
            return categoryResult?.data?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return categoryResult!!.data[position].name
        }

        fun getCategoryAt(position: Int): CategoryItem? {
            return categoryResult?.data?.get(position)
        }

        /**
         * Passing null empties the pager, since getCount then returns 0.
         */
        fun setCategoryResult(result: CategoryResult?) {
            this.categoryResult = result
            notifyDataSetChanged()
        }

    }
}
