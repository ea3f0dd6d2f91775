/*
 * Shows search suggestions (past searches, hot words, and recommended items) together in one
 * RecyclerView, fed by a search view model shared with the host activity. When the activity is
 * created, the fragment attaches observers to three LiveData streams, wires the adapter and its
 * row types, and then requests hot words and recommendations. Each observer stores its own slice
 * of data and rebuilds the whole list. The view model must be obtained before any load call or
 * click callback touches it.
 */
package com.sysato.comic.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import app.cartoon.search.adapter.CartoonSearchAdapter
import app.cartoon.search.adapter.HotWordAdapter
import app.cartoon.search.adapter.HotWords
import app.cartoon.search.adapter.RecommendTitleAdapter
import app.cartoon.search.adapter.RecommendTitleItem
import app.cartoon.search.adapter.SearchHistory
import app.cartoon.search.adapter.SearchHistoryAdapter
import com.book.fiction.R
import com.drakeet.multitype.MultiTypeAdapter
import com.sysato.comic.apps.fragments.BaseFragment
import com.sysato.comic.logics.PrefsHelper
import com.sysato.comic.search.db.SearchHistoryItem
import com.sysato.comic.search.model.SearchHotWordResult
import com.sysato.comic.search.model.SearchRecommendItem
import com.sysato.comic.search.model.SearchTypeRecommendResult

class SearchRecommendFragment : BaseFragment() {

    private lateinit var viewModel: SearchViewModel
    private val adapter = MultiTypeAdapter()
    /**
     * Single list handed to the adapter; refreshList mutates it in place, so the adapter never
     * needs a new list.
     */
    private val items = arrayListOf<Any>()
    private var historyWords = listOf<String>()
    /**
     * Stays null until the first non-empty hot-word result arrives.
     */
    private var hotWords: List<String>? = null
    private var recommendItems: List<SearchRecommendItem>? = null
    /**
     * Looks the view up on every access; requireView throws before onCreateView or after the view
     * is destroyed.
     */
    private val search_recommend_recycler get() = requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.search_recommend_recycler)

    companion object {
        fun newInstance(): SearchRecommendFragment {
            return SearchRecommendFragment()
        }
    }

    private fun loadHotWords() {
        viewModel.loadHotWords()
    }

    private fun loadRecommend() {
        // The recommend observer only accepts results whose type is also 3, so results of other
        // types on the shared LiveData are ignored.
        viewModel.loadRecommend(3, PrefsHelper.getUserGender(context))
    }

    private fun observeViewModel() {
        // Scoped to the activity, so sibling fragments share this instance; throws if the fragment
        // is detached.
        viewModel = activity?.let { ViewModelProviders.of(it).get(SearchViewModel::class.java) }
            ?: throw Exception("Invalid Activity")

        viewModel.hotWordLiveData.observe(this, Observer<SearchHotWordResult> {
            it.words?.let {
                // Empty or null word lists are skipped, so previously shown hot words remain.
                if (it.isNotEmpty()) {
                    hotWords = it
                    refreshList()
                }
            }
        })
        viewModel.recommendLiveData.observe(this, Observer<SearchTypeRecommendResult> {
            if (it.type == 3) {
                // Unlike hot words, a null result here clears the recommendation section.
                recommendItems = it.bookRecommend?.recommendItem
                refreshList()
            }
        })
        viewModel.historyLiveData.observe(this, Observer<List<SearchHistoryItem>> {

            historyWords = it.map { m -> m.word }
            refreshList()
        })
    }

    /**
     * Rebuilds in a fixed order: history, hot words, then a title row followed by each recommend
     * item. For example, 2 history words, no hot words and 3 recommendations give 5 rows: history,
     * title and 3 items.
     */
    private fun refreshList() {
        //历史记录
        items.clear()
        if (historyWords.isNotEmpty()) {
            val historyWordItem = SearchHistory(historyWords)
            items.add(historyWordItem)
        }
        if (!hotWords.isNullOrEmpty()) {
            val hotword = HotWords(hotWords!!)
            items.add(hotword)
        }
        if (!recommendItems.isNullOrEmpty()) {
            items.add(RecommendTitleItem())
            items.addAll(recommendItems!!)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_recommend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run first, because the load calls below use viewModel.
        observeViewModel()

        search_recommend_recycler.layoutManager = LinearLayoutManager(context)

        search_recommend_recycler.adapter = adapter
        adapter.items = items

        // Tapping a history word saves it as a search again; the second callback clears the stored
        // history.
        adapter.register(SearchHistory::class, SearchHistoryAdapter({ searchkey ->
            viewModel.saveSearchWord(searchkey)
        }, {
            viewModel.clearHistory()
        }))
        adapter.register(HotWords::class, HotWordAdapter({ searchkey ->
            viewModel.saveSearchWord(searchkey)
        }))
        adapter.register(RecommendTitleItem::class, RecommendTitleAdapter())
        adapter.register(SearchRecommendItem::class, CartoonSearchAdapter())

        // Results come back only through the observers, which call refreshList.
        loadHotWords()
        loadRecommend()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
