/*
 * Shows a new user a three-column grid of recommended comics, lets them toggle picks, and then
 * moves on to the home screen. onCreate sets up the status bar, views and view model, and calls
 * loadData only when the view model holds no result yet. Results from the view model's live data
 * replace the adapter's items. Taps on an item come back through the binder callback to
 * updateFavoriteState, which enables the favorite button only while at least one RecommendItem is
 * selected. Both the skip and favorite buttons end in goHome, which finishes this activity.
 */
package com.sysato.comic.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.newhome.adapter.CommonStateAdapter
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showError
import app.newhome.adapter.showLoading
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.apps.HomeActivity
import com.sysato.comic.binder.app.NewUserRecommendViewModel
import com.sysato.comic.binder.app.RecommendItem
import com.sysato.comic.binder.app.RecommendItemBinder
import com.sysato.comic.logics.FavoriteManager
import com.sysato.comic.models.ComicDetailResult
import com.gyf.immersionbar.ImmersionBar

/**
 * 新用户推荐页
 */
class NewUserRecommendActivity : ComicBaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var skipView: TextView
    private lateinit var favoriteView: TextView
    private lateinit var bottomLayout: View

    private lateinit var viewModel: NewUserRecommendViewModel

    /**
     * The lambda handed to the adapter calls loadData, so whenever the adapter invokes it the
     * loading state shows and a new fetch starts.
     */
    private val adapter = CommonStateAdapter({
        loadData()
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val statusBar = ImmersionBar.with(this)
        statusBar.transparentStatusBar()

        statusBar.statusBarDarkFont(false)
        statusBar.init()

        setContentView(R.layout.activity_new_user_recommend)

        BarUtils.setStatusBarLightMode(this, true)

        initViews()
        initViewModel()

        // This runs before any data has arrived, so no RecommendItem is selected yet and the
        // favorite button starts disabled.
        updateFavoriteState()

        // A non-null value means the view model already holds a result, for example after a
        // configuration change; the observer registered in initViewModel receives that value, so
        // no second fetch is made.
        if (viewModel.resultLiveData().value == null) {
            loadData()
        }
    }

    fun initStatusBar() {
    }


    private fun loadData() {
        adapter.showLoading()
        viewModel.fetch(this)
    }

    private fun goHome() {
        // The incoming intent is reused, so its extras travel on to HomeActivity; a new empty
        // Intent is only the fallback when there is none.
        val intent = this.intent ?: Intent()
        intent.setClass(this, HomeActivity::class.java)

        startActivity(intent)

        // The transition call comes right after startActivity so it applies to this switch; finish
        // then removes this page, so pressing back does not return to it.
        overridePendingTransition(R.anim.home_fade_in, R.anim.anim_launch_activity_out)
        finish()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recommend_list)
        skipView = findViewById(R.id.skip)
        favoriteView = findViewById(R.id.favorite)
        bottomLayout = findViewById(R.id.bottom_layout)
        // The bottom bar stays hidden until the observer receives a non-empty list.
        bottomLayout.visibility = View.GONE

        skipView.setOnClickListener {
            goHome()
        }

        favoriteView.setOnClickListener {
            val stringBuilder = StringBuilder()
            // Every selected RecommendItem is converted by buildComicDetail and stored.
            // FavoriteManager.refresh runs once after the loop, not once per item.
            adapter.items.forEach {
                if (it is RecommendItem && it.isSelected) {
                    FavoriteManager.addFavorite(this, it.buildComicDetail())
                    if (stringBuilder.isNotEmpty()) {
                        stringBuilder.append(",")
                    }
                    stringBuilder.append(it.id)
                }
            }
            FavoriteManager.refresh()
            ToastUtils.showShort(getString(R.string.new_user_recommend_favorite_success_hint))
            goHome()
        }

        // 设置 RecyclerView
        recyclerView.adapter = adapter
        val gridLayoutManager = GridLayoutManager(this, 3)
        // A RecommendItem takes one of the three spans. Any other entry in adapter.items takes all
        // three, so it fills a whole row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.items[position] is RecommendItem) 1 else 3
            }
        }
        recyclerView.layoutManager = gridLayoutManager

        recyclerView.addItemDecoration(RecommendSpacingDecoration())

        // The binder's callback rechecks the button state after an item is tapped, so the favorite
        // button follows the current selection.
        adapter.register(
            RecommendItem::class,
            RecommendItemBinder {
                updateFavoriteState()
            }
        )
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
            .get(NewUserRecommendViewModel::class.java)

        // A success with items fills the grid and shows the bottom bar. A success with a null or
        // empty list, or a failure, switches the adapter to its empty or error state and hides the
        // bar.
        viewModel.resultLiveData().observe(this) { result ->
            if (result.isSuccess) {
                val items = result.data
                if (items.isNullOrEmpty()) {
                    adapter.showEmpty()
                    bottomLayout.visibility = View.GONE
                } else {
                    // 默认全部选中 (the view model selects them when they arrive)
                    (adapter.items as MutableList<Any>).clear()
                    (adapter.items as MutableList<Any>).addAll(items)
                    adapter.notifyDataSetChanged()
                    bottomLayout.visibility = View.VISIBLE
                }
            } else {
                adapter.showError()
                bottomLayout.visibility = View.GONE
            }

            // The button state is recomputed after every result, because the list may now hold
            // selected items or may have been swapped for an empty or error state.
            updateFavoriteState()

            skipView.visibility = View.VISIBLE
        }
    }

    private fun updateFavoriteState() {
        var isSelectAnyItem = false
        for (it in adapter.items) {
            if (it is RecommendItem && it.isSelected) {
                isSelectAnyItem = true
                break
            }
        }

        // The selected flag is inverted here: isSelected = true gives the disabled look, and
        // clicks are blocked at the same time.
        if (isSelectAnyItem) {
            favoriteView.isSelected = false
            favoriteView.isClickable = true
        } else {
            favoriteView.isSelected = true
            favoriteView.isClickable = false
        }
    }

    /**
     * Copies each RecommendItem field into a new ComicDetail so FavoriteManager can store the
     * comic as a favorite.
     */
    private fun RecommendItem.buildComicDetail(): ComicDetailResult.ComicDetail {
        val comicDetail = ComicDetailResult.ComicDetail()
        comicDetail.comicId = id
        comicDetail.title = name
        comicDetail.imgUrl = cover
        comicDetail.author = author
        comicDetail.status = status
        comicDetail.tagName = tag
        comicDetail.description = intro
        comicDetail.episodeTitle = lastChapter
        comicDetail.updateTime = updateTime
        return comicDetail
    }

    inner class RecommendSpacingDecoration() : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)

            val position = parent.getChildAdapterPosition(view)

            // Positions 0 to 2 form the first row and get no top gap. Every later row gets 14.5dp
            // above it.
            if (position < 3) {
                outRect.top = SizeUtils.dp2px(0f)
            } else {
                outRect.top = SizeUtils.dp2px(14.5f)
            }

            // Each column receives 18dp of horizontal inset in total, so the three cells stay
            // equal in width. For example, position 4 gives 4 % 3 = 1, the middle column, with 9dp
            // on each side; column 0 gets 18dp on the left and column 2 gets 18dp on the right.
            when (position % 3) {
                0 -> {
                    outRect.left = SizeUtils.dp2px(18f)
                    outRect.right = SizeUtils.dp2px(0f)
                }
                1 -> {
                    outRect.left = SizeUtils.dp2px(9f)
                    outRect.right = SizeUtils.dp2px(9f)
                }
                2 -> {
                    outRect.left = SizeUtils.dp2px(0f)
                    outRect.right = SizeUtils.dp2px(18f)
                }
            }

            outRect.bottom = 0
        }
    }
}
