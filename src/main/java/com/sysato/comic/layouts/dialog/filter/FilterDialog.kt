/*
 * Shows a full-height bottom sheet that loads filter groups for targetId through an
 * activity-scoped FilterViewModel. Each group is flattened into a title row followed by its option
 * cells in a three-column grid. Toggled option ids are collected in selectedIds, and commit
 * dismisses the sheet and passes that list to callback. Construction sets the content and size,
 * and onCreate expands the sheet, registers the delegates and then starts observing. onStart loads
 * when nothing useful is shown, and updateSelection syncs the options with a given id list before
 * showing.
 */
package com.sysato.comic.layouts.dialog.filter

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.ApiService
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showError
import app.newhome.adapter.showLoading
import app.selection.StatusBarUtils
import app.ui.filter.EmptyFilterDelegate
import app.ui.filter.FilterErrorDelegate
import app.ui.filter.FilterLoadingDelegate
import app.ui.filter.FilterOptionDelegate
import app.ui.filter.FilterTitleDelegate
import app.ui.filter.FilterTitleItem
import app.ui.placeholder.EmptyMessage
import app.ui.placeholder.LoadingItem
import app.ui.placeholder.NetworkErrorItem
import com.blankj.utilcode.util.ScreenUtils
import com.book.fiction.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.home.model.HomeFlagUiModel
import com.sysato.comic.home.model.HomeLoadingUiModel
import com.drakeet.multitype.MultiTypeAdapter

/**
 * 筛选
 */
class FilterDialog(private val activity: ComicBaseActivity,
                   private val targetId: Int, private val callback: ((ArrayList<Int>) -> Unit)) : BottomSheetDialog(activity) {

    /**
     * This same instance is handed to callback, so the caller holds a live reference that later
     * toggles keep changing.
     */
    private val selectedIds = arrayListOf<Int>()
    private lateinit var viewModel: FilterViewModel
    private val adapter = MultiTypeAdapter()
    /**
     * Shared with the adapter as its item list, so rows are changed in place here and then
     * announced with notifyDataSetChanged.
     */
    private val items = arrayListOf<Any>()
    /**
     * Looked up lazily after init has set the content view; a missing id yields null, and the
     * matching setup is then skipped.
     */
    private val closeView: View? by lazy { findViewById<View>(R.id.close) }
    private val commitView: View? by lazy { findViewById<View>(R.id.tv_commit) }
    private val recyclerView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.recycler) }

    /**
     * Results come back through the observers set in observeViewModel, so viewModel must already
     * be assigned by onCreate.
     */
    private fun submitFilter() {
        this.viewModel.loadFilter(targetId)
    }

    private fun bindListeners() {
        this.closeView?.setOnClickListener {
            dismiss()
        }
        this.commitView?.setOnClickListener {
            dismiss()
            callback.invoke(selectedIds)
        }
        adapter.register(LoadingItem::class.java, FilterLoadingDelegate())
        adapter.register(EmptyMessage::class.java, EmptyFilterDelegate())
        adapter.register(NetworkErrorItem::class.java, FilterErrorDelegate { submitFilter() })
        adapter.register(FilterTitleItem::class.java, FilterTitleDelegate())
        // The delegate reports a filter id and its new state; the membership checks keep each id
        // at most once, so selecting 7 twice leaves [7].
        adapter.register(FilterCondition::class.java, FilterOptionDelegate { tag, select ->
            if (select) {
                if (tag !in selectedIds) {
                    selectedIds.add(tag)
                }
            } else {
                if (tag in selectedIds) {
                    selectedIds.remove(tag)
                }
            }
        })
        adapter.items = items

        this.recyclerView?.let {
            // Options take one span, three per row, while title and placeholder rows take all
            // three spans.
            val layoutManager = GridLayoutManager(context, 3)
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {

                override fun getSpanSize(position: Int): Int {
                    val item = items[position]
                    return if (item is FilterCondition) {
                        1
                    } else 3
                }
            })
            it.addItemDecoration(object : RecyclerView.ItemDecoration() {

                private val itemPadding: Int by lazy {
                    context.resources.getDimension(R.dimen.padding_6_size).toInt()
                }

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Indexes items directly, which relies on items matching the adapter's current
                    // contents.
                    val position = parent.getChildLayoutPosition(view)
                    if (items[position] is FilterCondition) {
                        outRect.top = itemPadding
                        outRect.bottom = itemPadding
                        outRect.left = itemPadding
                        outRect.right = itemPadding
                    } else {
                        outRect.top = 0
                        outRect.bottom = 0
                        outRect.left = 0
                        outRect.right = 0
                    }
                }

            })
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
    }

    private fun observeViewModel() {
        // Scoped to the activity, so a previous result survives dismissal, and observers live as
        // long as the activity rather than this dialog.
        viewModel = ViewModelProviders.of(activity, FilterViewModel.factory(FilterRepository(ApiService.create()))).get(FilterViewModel::class.java)
        viewModel.result.observe(activity, Observer<FilterResult> {
            // Two groups with 3 and 2 options become 7 rows. Rebuilt options are not matched
            // against selectedIds here; updateSelection does that.
            if (it.getData().isNullOrEmpty()) {
                adapter.showEmpty()
            } else {
                items.clear()
                it.getData().forEach { item ->
                    items.add(FilterTitleItem(item.getTitle() ?: "unknown"))
                    items.addAll(item.getConditions())
                }
                adapter.notifyDataSetChanged()
            }
        })
        // Only the loading state acts here; when loading ends, the result or error observer
        // replaces the placeholder.
        viewModel.progress.observe(activity, Observer<HomeLoadingUiModel> {
            if (it.isLoading()) {
                adapter.showLoading()
            }
        })
        viewModel.error.observe(activity, Observer<HomeFlagUiModel> {
            if (it.getFlag()) {
                adapter.showError()
            }
        })
    }

    fun updateSelection(selectedList: ArrayList<Int>) {
        // Skips copying when given selectedIds itself, because clearing first would empty the
        // source before addAll.
        if (selectedList !== selectedIds) {
            selectedIds.clear()
            selectedIds.addAll(selectedList)
        }
        items.forEach {
            if (it is FilterCondition) {
                it.setSelected(selectedList.contains(it.getFilterId()))
            }
        }
        adapter.notifyDataSetChanged()
        // Showing goes through this method, so the options always reflect selectedList when the
        // sheet appears.
        super.show()
    }

    init {
        setContentView(R.layout.dialog_filter_layout)
        // Sizes the root to the full screen width and the screen height minus the status bar.
        findViewById<ConstraintLayout>(R.id.filter_parent)?.let {
            it.layoutParams?.let { layoutParams ->
                layoutParams.width = ScreenUtils.getScreenWidth()
                layoutParams.height = ScreenUtils.getScreenHeight() - StatusBarUtils.getStatusBarHeight(activity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // design_bottom_sheet is the Material sheet container; the !! throws if it is absent.
        val behavior = BottomSheetBehavior.from(findViewById<View>(R.id.design_bottom_sheet)!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dragging down dismisses the sheet instead of leaving it collapsed, and the state
                // is reset to expanded first so the next show opens fully.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // Delegates are registered before observing, because an activity-scoped LiveData that
        // already holds a value delivers it as soon as observe is called.
        bindListeners()
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Loads when the list is empty or holds only the network error row; otherwise a loaded
        // list is reused across shows.
        if (items.isEmpty() || (items.size == 1 && items[0] is NetworkErrorItem)) {
            submitFilter()
        }
    }
}
