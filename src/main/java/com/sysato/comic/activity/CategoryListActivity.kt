/*
 * Shows a category's items as a list that can be sorted, filtered and loaded page by page. At
 * startup it first requests the sort orders by category id. When they arrive it builds the sort
 * buttons, makes the first one currentOrder and requests the first page using the category type
 * id, the order, the user's gender and the comma-joined filter ids. Responses and errors arrive as
 * EventBus events on the main thread and apply only when their "order_type" extra matches
 * currentOrder, so results for an earlier order are dropped. Scrolling to the bottom requests
 * further pages while hasMore is set.
 */
package com.sysato.comic.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import category.adapter.CartoonListAdapter
import app.config.ErrorCodes
import app.newhome.adapter.registerLoadingMoreCommonBinder
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showError
import app.newhome.adapter.showErrorMore
import app.newhome.adapter.showLoading
import app.newhome.adapter.showLoadingMore
import com.book.fiction.R
import com.sysato.comic.layouts.dialog.filter.FilterDialog
import com.sysato.comic.logics.PrefsHelper
import com.sysato.comic.logics.api.HttpApi
import com.sysato.comic.models.CategoryResult
import com.sysato.comic.models.channel.ChannelOrderResult
import com.bravovio.web.ListResult
import com.bravovio.web.RequestError
import com.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CategoryListActivity : DarkTitleBarActivity() {
    companion object {
        /**
         * The extras are read back under these same keys. categoryTypeName may be null, in which
         * case onCreate falls back to the default title string.
         */
        fun start(context: Context, categoryId: Int, categoryTypeName: String?, categoryTypeId: Int) {
            val intent = Intent(context, CategoryListActivity::class.java)
            intent.putExtra("category_id", categoryId)
            intent.putExtra("category_type_name", categoryTypeName)
            intent.putExtra("category_type_id", categoryTypeId)
            context.startActivity(intent)
        }
    }

    private val filterView: ImageView by lazy { findViewById<ImageView>(R.id.category_list_filter) }
    private val sortContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.category_list_sort) }
    /**
     * Built on first use, which happens on the first tap on filterView. Its callback replaces the
     * selected ids and reloads the first page with the current order.
     */
    private val filterDialog: FilterDialog by lazy {
        FilterDialog(this, categoryId) { values ->
            selectedFilters.clear()
            selectedFilters.addAll(values)
            fetchPage(false)
        }
    }

    private val selectedFilters = ArrayList<Int>()

    /**
     * Id of the selected sort order. It is set by renderSortOrders and by sort taps, and compared
     * with each response's order_type extra.
     */
    private var currentOrder: String? = null

    private val adapter = MultiTypeAdapter()
    private val items = ArrayList<Any>()

    /**
     * Both ids fall back to -1 when the extra is missing.
     */
    private val categoryId: Int by lazy { intent.getIntExtra("category_id", -1) }
    private val categoryTypeId: Int by lazy { intent.getIntExtra("category_type_id", -1) }

    /**
     * Copied from the success flag of the latest list response for the current order; it gates
     * scroll-triggered loading of further pages.
     */
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_list)
        val name = intent.getStringExtra("category_type_name")
        setTitle(if (!name.isNullOrEmpty()) name else getString(R.string.category_list_title))
        // Registration must come before the first request, so that the order response posted to
        // eventBus reaches getChannelOrders. onDestroy unregisters.
        registerEventBus()
        setupList()
        refreshFirstPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterEventBus()
    }

    /**
     * isLoadMore chooses between two request calls that take the same arguments, and between the
     * more-loading and the full loading indicator. Results and errors come back through
     * getChannelContent and onRequestError.
     */
    private fun fetchPage(isLoadMore: Boolean) {
        if (isLoadMore) {
            adapter.showLoadingMore()
            HttpApi.fetchCategoryList(
                categoryTypeId, currentOrder, PrefsHelper.getUserGender(this),
                joinSelectedFilterIds(), eventBus
            )
        } else {
            adapter.showLoading()
            HttpApi.fetchCategoryResults(
                categoryTypeId, currentOrder, PrefsHelper.getUserGender(this),
                joinSelectedFilterIds(), eventBus
            )
        }
    }

    // Loads the sort orders; the list itself is requested once they arrive
    private fun refreshFirstPage() {
        adapter.showLoading()
        HttpApi.fetchChannelOrder(categoryId, eventBus)
    }

    /**
     * Joins the ids in selection order with commas and no separator before the first; for example,
     * [3, 7] gives "3,7".
     */
    private fun joinSelectedFilterIds(): String {
        val sb = StringBuilder()
        selectedFilters.forEach { id ->
            if (sb.isEmpty()) {
                sb.append(id)
            } else {
                sb.append(",").append(id)
            }
        }
        return sb.toString()
    }

    private fun setupList() {
        // The first callback reruns the whole startup path, starting from the sort orders; the
        // second asks for the next page.
        adapter.registerLoadingMoreCommonBinder({
            refreshFirstPage()
        }) {
            fetchPage(true)
        }
        adapter.register(
            CategoryResult.CategoryItem::class.java,
            CartoonListAdapter(categoryId, categoryTypeId)
        )
        adapter.items = items
        findViewById<RecyclerView>(R.id.category_list_recycler).apply {
            layoutManager = LinearLayoutManager(this@CategoryListActivity)
            adapter = this@CategoryListActivity.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Reached the bottom of the list: request the next page
                    if (!recyclerView.canScrollVertically(1) && hasMore) {
                        fetchPage(true)
                    }
                }
            })
        }
        filterView.setOnClickListener {
            filterDialog.updateSelection(selectedFilters)
        }
    }

    /**
     * Replaces all sort buttons, tagging each with its order id. It ends by requesting the first
     * page for whichever order is selected.
     */
    private fun renderSortOrders(orders: Array<ChannelOrderResult.Order>) {
        sortContainer.removeAllViews()
        orders.forEach { order ->
            val v = LayoutInflater.from(this)
                .inflate(R.layout.category_list_sort_item_layout, sortContainer, false) as TextView
            val lp = v.layoutParams
            if (lp is LinearLayout.LayoutParams) {
                lp.leftMargin = resources.getDimension(R.dimen.margin_5_size).toInt()
                lp.rightMargin = resources.getDimension(R.dimen.margin_5_size).toInt()
            }
            v.text = order.name
            v.tag = order.id
            v.setOnClickListener {
                val id = it.tag
                // Tapping the order that is already selected does nothing. Otherwise the highlight
                // moves to this view and the first page is reloaded for the new order.
                if (id != null && id is String && id != currentOrder) {
                    currentOrder = id
                    for (i in 0 until sortContainer.childCount) {
                        sortContainer.getChildAt(i)?.isSelected = false
                    }
                    it.isSelected = true
                    fetchPage(false)
                }
            }
            sortContainer.addView(v)
            // The first order is selected by default
            if (sortContainer.childCount == 1) {
                v.isSelected = true
                currentOrder = order.id
            }
        }
        // With an empty orders array, currentOrder keeps its earlier value; if that value is null,
        // no list response passes the order check in getChannelContent.
        fetchPage(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getChannelContent(result: ListResult<CategoryResult.CategoryItem>) {
        val orderType = result.extras?.getString("order_type")
        // Ignore responses that belong to a previously selected order
        if (orderType != null && orderType == currentOrder) {
            // An empty response shows the empty state and leaves items untouched. Otherwise items
            // is replaced by the response items, and the more-loading footer is shown while
            // hasMore holds.
            hasMore = result.success
            if (result.items.isNullOrEmpty()) {
                adapter.showEmpty()
            } else {
                items.clear()
                items.addAll(result.items)
                if (hasMore) {
                    adapter.showLoadingMore()
                } else {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getChannelOrders(result: ChannelOrderResult) {
        // A failed order response shows the full error state, because no list can be requested
        // without an order.
        if (result.isSuccess()) {
            renderSortOrders(result.orders)
        } else {
            adapter.showError()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestError(error: RequestError) {
        // An error from the order request is shown no matmatter what currentOrder is. List errors
        // below apply only to the current order: more-loading failures go through showErrorMore,
        // first-page failures through showError.
        if (error.code == ErrorCodes.REQUEST_CHANNEL_ORDERS) {
            adapter.showError()
        }
        val orderType = error.extras?.getString("order_type")
        if (orderType != null && orderType == currentOrder) {
            if (error.code == ErrorCodes.REQUEST_CATEGORY_LIST_MORE) {
                adapter.showErrorMore()
            } else if (error.code == ErrorCodes.REQUEST_CATEGORY_LIST) {
                adapter.showError()
            }
        }
    }
}
