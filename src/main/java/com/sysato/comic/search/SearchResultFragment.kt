/*
 * Runs one search for a word and shows the results as tabs, one per entry in the returned
 * SearchResult, each page being a SearchListFragment seeded with that entry's items. onViewCreated
 * links the tab layout to a ViewPager with an empty SearchPagerAdapter. onActivityCreated then
 * takes the activity-scoped SearchViewModel, starts observing and calls search, which shows the
 * loading view. When a result for this fragment's word arrives, it goes to the adapter, the tabs
 * are rebuilt and the first page is selected. An error shows the error view, and clicking it runs
 * the search again.
 */
package com.sysato.comic.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import app.theme.ViewIds
import app.home.state.LoadState
import app.util.log.Logger
import com.book.fiction.R
import com.sysato.comic.apps.fragments.BaseFragment
import com.sysato.comic.layouts.FictionTabLayout
import com.sysato.comic.layouts.LoadingView
import com.sysato.comic.search.model.SearchItem
import com.sysato.comic.search.model.SearchResult

/**
 * Search result page: one tab per result type.
 */
class SearchResultFragment  : BaseFragment(){

    companion object {
        fun newInstance(searchWord: String): SearchResultFragment {
            val fragment = SearchResultFragment()

            val args = Bundle()
            args.putString("search_word",searchWord)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Results that carry a different word are ignored by the observer.
     */
    private var searchWord = ""
    private lateinit var viewModel: SearchViewModel

    private fun search() {
        showLoading()
        viewModel.searchWord(searchWord)
    }

    private fun hideLoadingAndError() {
        requireView().findViewById<LoadingView>(ViewIds.loading).apply {

            this.visibility = View.GONE
        }
        requireView().findViewById<View>(ViewIds.error).apply {
            this.visibility = View.GONE
        }
    }

    private fun observeViewModel() {
        activity?.run {
            this@SearchResultFragment.viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Loading and error views are hidden for every Normal event, including one for another
        // word.
        viewModel.searchResultLiveData.observe(viewLifecycleOwner, Observer { loadState ->
            Logger.d("apiSearchResult Observer $loadState")
            when (loadState) {
                is LoadState.Normal -> {
                    hideLoadingAndError()
                    Logger.d("apiSearchResult")
                    if (loadState.data.searchWord == searchWord) {
                        val viewPager = requireView().findViewById<ViewPager>(ViewIds.search_result_view_pager)
                        val adapter = viewPager.adapter

                        // The adapter is set in onViewCreated, which runs before this observer is
                        // registered.
                        if (adapter != null && adapter is SearchPagerAdapter) {
                            adapter.setData(loadState.data)

                            val tabLayout = requireView().findViewById<FictionTabLayout>(ViewIds.search_result_tab_layout)
                            tabLayout.populateTabs(adapter)

                            // Returns to the first tab after each new result.
                            viewPager.currentItem = 0
                        }
                    }
                }
                is LoadState.Error -> {
                    showError()
                }
            }
        })
    }

    private fun showError() {
        requireView().findViewById<LoadingView>(ViewIds.loading).apply {
            this.visibility = View.GONE
        }
        requireView().findViewById<View>(ViewIds.error).apply {
            this.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the loading view and hides the error view, so a retry clears an earlier error.
     */
    private fun showLoading() {
        requireView().findViewById<LoadingView>(ViewIds.loading).apply {
            this.visibility = View.VISIBLE
        }
        requireView().findViewById<View>(ViewIds.error).apply {
            this.visibility = View.GONE
        }
    }

    /**
     * The view already exists here, so the show/hide helpers can safely call requireView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        searchWord = arguments?.getString("search_word", "") ?: ""

        observeViewModel()

        search()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.d("onCreateView")
        return inflater.inflate(R.layout.fragment_search_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d("onViewCreated")
        view.let {
            val tabLayout = it.findViewById<FictionTabLayout>(ViewIds.search_result_tab_layout)
            val viewPager = view.findViewById<ViewPager>(ViewIds.search_result_view_pager)
            tabLayout.setupWithViewPager(viewPager)

            viewPager.adapter = SearchPagerAdapter(childFragmentManager)

            // Clicking the error view repeats the same search.
            it.findViewById<View>(ViewIds.error).apply {
                setOnClickListener {
                    search()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for a
     * position. Pages already created therefore keep the arguments they were built with.
     */
    private inner class SearchPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private var searchResult: SearchResult? = null

        /**
         * Returns zero pages until setData supplies a result.
         */
        override fun getCount(): Int {
            return searchResult?.data?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return searchResult?.data?.get(position)?.title ?: ""
        }

        /**
         * Copies the entry's items into a new list for the page arguments. The type falls back to
         * 3 when there is no result or no entry at the position.
         */
        override fun getItem(position: Int): Fragment {
            val items = ArrayList<SearchItem>()
            val type = searchResult?.data?.get(position)?.apply {
                this.data?.let {
                    items.addAll(it)
                }
            }?.let { it.type!! } ?: 3

            return SearchListFragment.newInstance(type, searchWord, items)
        }

        /**
         * Replacing the result and notifying makes the ViewPager count its pages again; the caller
         * then rebuilds the tabs.
         */
        fun setData(searchResult: SearchResult) {
            this.searchResult = searchResult
            Logger.d("setData $searchResult")
            this.notifyDataSetChanged()
        }
    }
}
