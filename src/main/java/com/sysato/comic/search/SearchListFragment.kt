/*
 * Shows one tab's search results in a RecyclerView whose MultiTypeAdapter is backed directly by
 * the fragment's items list. onActivityCreated reads the type, search word and first-page items
 * written by newInstance. It then either shows those items or, when there are none, shows an
 * EmptyMessage placeholder and asks the view model for recommendations. Reaching the bottom calls
 * loadPage, which marks a request in flight; the moreResultLiveData observer clears that flag and
 * appends the page or shows an error footer. Every tab shares one activity-scoped SearchViewModel,
 * so both observers drop events whose type differs from this fragment's.
 */
package com.sysato.comic.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.theme.ViewIds
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showErrorMore
import app.newhome.adapter.showLoadingMore
import app.home.state.LoadState
import app.ui.placeholder.EmptyMessage
import app.ui.placeholder.FooterDelegate
import app.ui.placeholder.FooterItem
import app.ui.placeholder.NetworkErrorWrapDelegate
import app.ui.placeholder.NetworkErrorWrapItem
import app.cartoon.search.adapter.CartoonSearchAdapter
import app.cartoon.search.adapter.LoadingAdapter
import app.cartoon.search.adapter.RecommendTitleAdapter
import app.cartoon.search.adapter.RecommendTitleItem
import app.cartoon.search.adapter.CartoonSearchAdapter2
import app.util.log.Logger
import com.book.fiction.R
import com.drakeet.multitype.MultiTypeAdapter
import com.sysato.comic.apps.fragments.BaseFragment
import com.sysato.comic.logics.PrefsHelper
import com.sysato.comic.search.model.SearchItem
import com.sysato.comic.search.model.SearchMoreItemResult
import com.sysato.comic.search.model.SearchRecommendItem
import com.sysato.comic.search.model.SearchRecommendResult

/**
 * Result list of one search type; shows recommendations when there are no results.
 */
class SearchListFragment : BaseFragment() {

    /**
     * Result type this list shows: 1 to 4 select the comic, video, book or audio fields of shared
     * results, and 0 is used when the argument is missing.
     */
    private var type = 0
    private lateinit var searchWord: String
    private lateinit var viewModel: SearchViewModel
    /**
     * True from loadPage until this type's next moreResultLiveData event, so the scroll listener
     * does not request a page again while one is pending.
     */
    private var loading = false
    /**
     * Next page index passed to loadMoreResults: it is set to 1 when the arguments already carry
     * the first page, and it rises only for non-empty pages.
     */
    private var page = 0
    /**
     * Cleared when a page comes back empty or null, or when items reaches the server's total
     * count; paging stops after that.
     */
    private var hasMore = true
    private val adapter = MultiTypeAdapter()
    /**
     * Attached as the adapter's items in onViewCreated, so changes here followed by a notify call
     * are what the RecyclerView shows.
     */
    private val items = arrayListOf<Any>()

    /**
     * Uses the user's stored sex as well as the type; the answer arrives through
     * recommendLiveData.
     */
    private fun loadRecommendList() {
        viewModel.loadRecommend(
            type,
            PrefsHelper.getUserSex(context)
        )
    }

    private fun observeViewModel() {
        // The view model is taken from the activity so that this list and the result page share
        // one instance and its LiveData; without an activity the fragment cannot continue and
        // throws.
        activity?.run {
            viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        } ?: throw Exception("Invalid Activity")


        viewModel.recommendLiveData.observe(viewLifecycleOwner, Observer {
            if (it?.type == type) {
                // Type 2 takes videoRecommend, for example; a type outside 1 to 4 yields null, and
                // then nothing is appended.
                val recommendResult = when (type) {
                    1 -> it.comicRecommend
                    2 -> it.videoRecommend
                    3 -> it.bookRecommend
                    4 -> it.audioRecommend
                    else -> null
                }

                recommendResult?.apply {
                    appendRecommend(this)
                }
            }
        })

        // Events for another type return before loading is cleared, so this tab keeps waiting for
        // its own page.
        viewModel.moreResultLiveData.observe(viewLifecycleOwner, Observer { loadState ->
            if (loadState is LoadState.Normal && loadState.data.type != type) return@Observer
            if (loadState is LoadState.ErrorMore && loadState.errorMore.type != type) return@Observer

            loading = false
            when (loadState) {
                is LoadState.Normal -> {
                    // A type outside 1 to 4 returns without appending anything.
                    val result = when (type) {
                        1 -> loadState.data.comicResult
                        2 -> loadState.data.videoResult
                        3 -> loadState.data.bookResult
                        4 -> loadState.data.audioResult
                        else -> return@Observer
                    }

                    appendItems(result?.data)
                }
                is LoadState.ErrorMore -> {
                    adapter.showErrorMore()
                }
            }
        })
    }

    /**
     * Returns true when items is empty or its first element is not the EmptyMessage placeholder,
     * that is, when the list holds real results. The scroll listener uses it to block paging while
     * the placeholder and recommendations are shown.
     */
    private fun isPlaceholderOnly(): Boolean {
        return items.isEmpty() || items[0] !is EmptyMessage
    }

    /**
     * Drops a trailing FooterItem first so that new results are not added after the footer.
     */
    private fun appendItems(result: SearchMoreItemResult?) {
        if (items.last() is FooterItem) items.remove(items.last())
        result?.data?.apply {
            if (this.isNotEmpty()) {
                page++
                items.addAll(this)

                // With 20 items and total_count 45, adding 20 more gives 40 < 45, so hasMore stays
                // true and the loading footer is shown. A page of 5 then makes 45, which ends
                // paging. A null total_count counts as 0 and ends paging at once.
                hasMore = items.size < (result.total_count?: 0)
                if (hasMore) {
                    adapter.showLoadingMore()
                } else {
                    adapter.notifyDataSetChanged()
                }
            } else {
                hasMore = false
            }
        } ?: run {
            hasMore = false
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Only a list holding just the placeholder accepts recommendations. A repeated event, or one
     * arriving after results or earlier recommendations were added, changes nothing.
     */
    private fun appendRecommend(result: SearchRecommendResult) {
        if (items.size == 1 && items[0] is EmptyMessage) {
            items.add(RecommendTitleItem())
            items.addAll(result.recommendItem)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * page advances only when results come back non-empty, so a retry from the error footer asks
     * for the same page again.
     */
    private fun loadPage() {
        adapter.showLoadingMore()
        loading = true

        viewModel.loadMoreResults(searchWord, type, page)
    }

    /**
     * Runs after onViewCreated, so the adapter is already attached to items when items is filled
     * here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        type = arguments?.getInt("type") ?: 0
        searchWord = arguments?.getString("search_word") ?: ""

        observeViewModel()

        // Items from the arguments count as page 0 already fetched, so the first loadPage asks for
        // page 1. hasMore keeps its current value, which is true on a fresh instance, so the
        // loading footer is shown.
        items.clear()
        arguments?.getParcelableArrayList<SearchItem>("list_data").apply {
            if (this != null && this.isNotEmpty()) {
                items.addAll(this)
                page = 1
                if (hasMore) {
                    adapter.showLoadingMore()
                } else {
                    adapter.notifyDataSetChanged()
                }
            } else {
                // With no items the list shows the empty placeholder and fetches recommendations
                // instead of paging.
                adapter.showEmpty()
                loadRecommendList()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_list_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.search_list_recycler_view).apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = this@SearchListFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Loads the next page only when real results are shown, the list cannot scroll
                    // further down, more results exist and no request is pending.
                    if (isPlaceholderOnly()
                        && !recyclerView.canScrollVertically(1)
                        && hasMore
                        && !loading
                    ) {
                        loadPage()
                    }
                }
            })

            // Every class that can appear in items needs a delegate registered before the adapter
            // binds it.
            this@SearchListFragment.adapter.register(EmptyMessage::class, LoadingAdapter())
            this@SearchListFragment.adapter.register(FooterItem::class, FooterDelegate())
            // The network-error footer retries through loadPage.
            this@SearchListFragment.adapter.register(
                NetworkErrorWrapItem::class,
                NetworkErrorWrapDelegate { this@SearchListFragment.loadPage() })
            this@SearchListFragment.adapter.register(
                RecommendTitleItem::class,
                RecommendTitleAdapter()
            )
            this@SearchListFragment.adapter.register(
                SearchRecommendItem::class,
                CartoonSearchAdapter()
            )
            this@SearchListFragment.adapter.register(
                SearchItem::class,
                CartoonSearchAdapter2()
            )

            this@SearchListFragment.adapter.items = items
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The argument keys must match those read in onActivityCreated.
         */
        fun newInstance(type: Int, searchWord: String, list: ArrayList<SearchItem>): SearchListFragment {
            val fragment = SearchListFragment()

            val args = Bundle()
            args.putInt("type", type)
            args.putString("search_word", searchWord)
            args.putParcelableArrayList("list_data", list)
            fragment.arguments = args
            Logger.d("newInstance type:$type search_word:$searchWord list$list")
            return fragment
        }
    }
}
