/*
 * Shows a full-screen bottom sheet where the user picks a gender and a set of interests, then
 * saves them through InterestViewModel. onCreate wires the sheet, the grid list and the observers.
 * onStart starts a load when the list is empty, and each loaded result rebuilds the rows as two
 * gender cells followed by one full-width interest block. Interest taps change selectedIds, which
 * submit sends to the view model. A successful save reports through callback whether the male
 * option is checked, then closes the sheet.
 */
package com.sysato.comic.layouts.dialog.interest

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.book.fiction.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.logics.PrefsHelper
import com.sysato.comic.models.UserSession
import app.newhome.adapter.CommonStateAdapter
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showError
import app.newhome.adapter.showLoading
import app.newhome.adapter.showToast
import app.home.state.LoadState
import app.selection.StatusBarUtils
import app.util.log.Logger

class InterestDialog(
    private val activity: ComicBaseActivity,
    private val callback: (changed: Boolean) -> Unit,
) : BottomSheetDialog(activity) {
    /**
     * Set only after a successful save, from the male gender row's checked state.
     */
    private var changed = false
    /**
     * Ids of the chosen interests, kept free of duplicates by the add and remove checks. It holds
     * ids checked by the server plus the user's taps.
     */
    private val selectedIds = ArrayList<Int>()
    /**
     * Adapter rows in this order after a load: GenderItem 0, GenderItem 1, then one
     * ApiHomeInterestsResult.
     */
    private val items = ArrayList<Any>()
    private lateinit var viewModel: InterestViewModel
    /**
     * A tap on the error state retries the load.
     */
    private val adapter = CommonStateAdapter(errorCallback = {
        loadInterests()
    })
    private val paddingLarge = activity.resources.getDimension(R.dimen.padding_30_size).toInt()
    private val paddingSmall = activity.resources.getDimension(R.dimen.padding_16_size).toInt()

    init {
        setContentView(R.layout.dialog_select_interest)
        // Sizes the root to the screen width and to the screen height minus the status bar, so the
        // sheet fills the area below the status bar.
        findViewById<ConstraintLayout>(R.id.filter_parent)?.let {
            it.layoutParams?.let { params ->
                params.width = ScreenUtils.getScreenWidth()

                //get status bar height
                val statusBarHeight = StatusBarUtils.getStatusBarHeight(activity)
                params.height = ScreenUtils.getScreenHeight() - statusBarHeight

                Logger.i("width: ${params.width} height: ${params.height}")
            }
        }
    }

    private fun setupRecyclerView() {
        // Makes the gender rows act as a choice: a checked row is always cleared, and an unchecked
        // row becomes checked only if its gender equals the clicked one.
        adapter.register(GenderItem::class, GenderItemBinder(context) { clicked ->
            if (clicked.tag is GenderItem) {
                val clickedGender = clicked.tag as GenderItem
                var position = 0
                for (item in items) {
                    if (item is GenderItem) {
                        item.isChecked = if (item.isChecked) {
                            false
                        } else {
                            item.gender == clickedGender.gender
                        }
                        // position counts every row in items, so it matches the adapter index;
                        // payload 1 asks for a partial rebind.
                        adapter.notifyItemChanged(position, 1)
                    }
                    position++
                }
            }
        })
        // Keeps selectedIds in step with each interest checkbox without adding the same id twice.
        adapter.register(ApiHomeInterestsResult::class, InterestBinder(context) { interestId, checked ->
            if (checked) {
                if (!selectedIds.contains(interestId)) {
                    selectedIds.add(interestId)
                }
            } else {
                if (selectedIds.contains(interestId)) {
                    selectedIds.remove(interestId)
                }
            }
        })
        // Two columns: each gender row takes one column so both sit side by side, and every other
        // row spans the full width.
        val gridLayoutManager = GridLayoutManager(context, 2)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With no rows loaded, any position spans the full row.
                if (items.isEmpty()) {
                    return 2
                }
                return if (items[position] is GenderItem) 1 else 2
            }
        })
        // item之间的间隔
        findViewById<RecyclerView>(R.id.recycler)!!.addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)

                val position = parent.getChildAdapterPosition(view)
                // Spacing follows the span size, so the two gender cells and the full-width block
                // get different gaps.
                when (gridLayoutManager.spanSizeLookup.getSpanSize(position)) {
                    1 -> {
                        // The gender rows are at positions 0 and 1, so an even position is the
                        // left cell. Each side gives half of paddingSmall, for example 16 split as
                        // 8 and 8, which leaves a full paddingSmall gap between the two cells.
                        when (position % 2) {
                            0 -> {
                                // left
                                outRect.left = 0
                                outRect.right = paddingSmall / 2
                                outRect.bottom = paddingLarge
                            }
                            1 -> {
                                // right
                                outRect.left = paddingSmall / 2
                                outRect.right = 0
                                outRect.bottom = paddingLarge
                            }
                        }
                    }
                    2 -> {
                        // Full-width rows get eight times the large padding below them.
                        outRect.bottom = paddingLarge * 8
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycler)!!.layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recycler)!!.adapter = adapter
    }

    private fun loadInterests() {
        viewModel.loadInterests()
    }

    /**
     * Before reopening, resets gender checks from the stored preference and interest checks from
     * selectedIds. Gender taps that were not saved are dropped, while interest selections that
     * were not saved stay.
     */
    fun updateAndShow() {
        for (item in items) {
            if (item is GenderItem) {
                // A stored gender of 1 checks the male row; any other value checks the female row.
                if (PrefsHelper.getUserGender(activity) == 1) {
                    item.isChecked = item.isMale
                } else {
                    item.isChecked = item.isFemale
                }
            }
        }
        for (item in items) {
            if (item is ApiHomeInterestsResult) {
                for (interest in item.data) {
                    interest.isChecked = selectedIds.contains(interest.id)
                }
            }
        }
        adapter.notifyDataSetChanged()
        show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val behavior =
            BottomSheetBehavior.from(findViewById(com.google.android.material.R.id.design_bottom_sheet)!!)
        // Opens fully expanded.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.setBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Logger.d(newState)
                // Dragging the sheet down to hidden or collapsed closes the dialog. The state is
                // set back to expanded first, so it is not left collapsed.
                if (newState == BottomSheetBehavior.STATE_HIDDEN || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // Must run before the observers below, which fill the adapter this sets up.
        setupRecyclerView()

        // Scoped to the activity, so the view model and its loaded results outlive this dialog.
        viewModel =
            ViewModelProvider(activity)
                .get(InterestViewModel::class.java)
        findViewById<ImageView>(R.id.close)!!.setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.submit)!!.setOnClickListener {
            // Submits the current interest ids with whether a user session token exists.
            viewModel.saveInterests(selectedIds, UserSession.hasAccessToken())
        }
        viewModel.getResults().observe(activity, Observer<LoadState<ApiHomeInterestsResult>> {
            when (it) {
                is LoadState.Loading -> {
                    adapter.showLoading()
                }
                is LoadState.Error -> {
                    adapter.showError()
                }
                is LoadState.Empty -> {
                    adapter.showEmpty()
                }
                is LoadState.ErrorMore -> {
                }
                is LoadState.Normal -> {
                    val currentData: ApiHomeInterestsResult = it.data
                    Logger.d(currentData)
                    // Rebuilds rows from scratch so a repeated result does not duplicate them; the
                    // two gender rows come first to match the decoration's left/right rule.
                    items.clear()
                    items.add(GenderItem(gender = 0))
                    items.add(GenderItem(gender = 1))
                    for (item in items) {
                        if (item is GenderItem) {
                            if (PrefsHelper.getUserGender(activity) == 1) {
                                item.isChecked = item.isMale
                            } else {
                                item.isChecked = item.isFemale
                            }
                        }
                    }
                    // Merges ids the server reports as already checked into selectedIds, so they
                    // are submitted even if untouched.
                    for (interest in currentData.data) {
                        if (interest.isChecked && !selectedIds.contains(interest.id)) {
                            selectedIds.add(interest.id)
                        }
                    }
                    items.add(currentData)
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }
            }
        })
        viewModel.getSaveSuccess().observe(activity, Observer<Boolean> {
            if (it) {
                showToast(R.string.upload_interests_success)
                // Only the male row sets changed, so changed ends true exactly when male is
                // checked, for example when the user picked male and saved.
                for (item in items) {
                    if (item is GenderItem) {
                        if (item.isMale) {
                            changed = if (item.isChecked) {
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
                callback(changed)
                dismiss()
            } else {
                showToast(R.string.network_error_replace_retry_text)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Loads only when no rows exist, so reopening after a successful load does not fetch
        // again.
        if (items.isEmpty()) {
            loadInterests()
        }
    }
}
