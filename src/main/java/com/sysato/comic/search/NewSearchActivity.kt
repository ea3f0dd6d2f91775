/*
 * Runs a search screen in which typing in the edit field schedules a delayed word-association
 * lookup on SearchViewModel, and the matching suggestions appear in an overlay list. Submitting a
 * word from the keyboard search key, the search button, a suggestion tap, the view model's
 * keyword, or the launch extra all go through doSearch. doSearch records the word in search
 * history and replaces the container with a result fragment. The field's focusability is shared
 * state: doSearch clears it so its own setText is not treated as typing, and a touch restores it.
 */
package com.sysato.comic.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.book.fiction.R
import com.sysato.comic.activity.FloatButtonActivity
import com.sysato.comic.search.db.SearchHistoryDatabase
import com.sysato.comic.search.db.SearchHistoryItem
import com.sysato.comic.view.CleanableEditText
import app.newhome.adapter.showToast
import app.util.log.Logger

class NewSearchActivity : FloatButtonActivity() {

    companion object {
        /**
         * A null searchWord stores a null extra, so onCreate finds no word and shows only the
         * default fragment.
         */
        fun start(context: Context, searchWord: String? = null) {
            context.startActivity(
                Intent(context, NewSearchActivity::class.java).apply {
                    putExtra("search_word", searchWord)
                }
            )
        }
    }

    private lateinit var mViewModel: SearchViewModel
    /**
     * Overwritten on every schedule, so the delayed task looks up only the most recent text.
     */
    private var pendingWord: String? = null
    private val viewCache = HashMap<Int, View>()   // 视图缓存，避免每次都走 findViewById

    /**
     * Reads pendingWord when it runs, not when it was posted, so a stale post still uses the
     * latest word.
     */
    private val delayedSearch = Runnable {
        pendingWord?.let { mViewModel.loadWordAssociation(it) }
    }

    /** 默认搜索推荐 Fragment */
    private val defaultFragment: SearchRecommendFragment = SearchRecommendFragment.newInstance()

    /** 调度延迟联想：取消旧任务 + 延迟执行 */
    private fun scheduleAssociation(word: String?) {
        pendingWord = word
        // Debounce: typing "a", "ab" and "abc" within 2000 ms removes the earlier posts, and only
        // "abc" is looked up 2000 ms after the last keystroke.
        handler.removeCallbacks(delayedSearch)
        handler.postDelayed(delayedSearch, 2000L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_search)
        title = ""
        setupToolbar()
        setupViewModel()
        showDefaultFragment()
        // Runs after setupViewModel because doSearch reaches mViewModel through
        // showSearchResultFragment.
        intent.getStringExtra("search_word")?.let { doSearch(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            exitWithTransition()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun exitWithTransition() {
        // With the keyboard open, the first back press only hides it, and a second press leaves
        // the screen.
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this)
        } else {
            super.exitWithTransition()
        }
        Logger.log("back")
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Logger.log("${event?.action} ${event?.keyCode}")
        return super.dispatchKeyEvent(event)
    }

    private fun setupSearchInput() {
        val edit = findCachedView<CleanableEditText>(R.id.search_edit_view)

        // Starting non-focusable keeps the keyboard closed on entry and sends text changes down
        // the hide-only branch of the watcher.
        edit.isFocusable = false
        edit.setOnTouchListener { _, _ ->
            findCachedView<CleanableEditText>(R.id.search_edit_view).apply { isFocusableInTouchMode = true; isFocusable = true }
            findCachedView<CleanableEditText>(R.id.search_edit_view).requestFocus()
            // Returning false lets the field still handle the touch itself, placing the cursor and
            // opening input.
            false
        }

        // 焦点：进入时自动加载联想词
        edit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val text = findCachedView<CleanableEditText>(R.id.search_edit_view).text?.toString()
                scheduleAssociation(text)
            }
        }

        // 软键盘搜索键
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val text = findCachedView<CleanableEditText>(R.id.search_edit_view).text.toString()
                doSearch(text)
                true
            } else false
        }

        // 文本变化：空文本走默认兜底
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p: CharSequence?, s: Int, b: Int, a: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(p: CharSequence?, s: Int, b: Int, a: Int) {
                // Focusability separates user typing from doSearch's setText, which runs after
                // isFocusable is cleared, so showing the searched word hides the overlay instead
                // of starting a lookup.
                if (findCachedView<CleanableEditText>(R.id.search_edit_view).isFocusable) {
                    if (!p.isNullOrEmpty()) scheduleAssociation(p.toString())
                    else {
                        hideWordAssociation()
                        // Clearing the text while editing drops any result fragment and returns to
                        // the recommendations.
                        showDefaultFragment()
                    }
                } else hideWordAssociation()
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(findCachedView<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        initPushMessageView()
        setupSearchInput()
        // 搜索按钮
        findCachedView<TextView>(R.id.searchButton).setOnClickListener {
            val text = findCachedView<CleanableEditText>(R.id.search_edit_view).text.toString()
            doSearch(text)
        }
    }

    // ====== ViewModel ======

    private fun setupViewModel() {
        mViewModel = ViewModelProviders.of(this)[SearchViewModel::class.java]

        // 联想词
        mViewModel.wordAssociationLiveData.observe(this) { result ->
            if (findCachedView<CleanableEditText>(R.id.search_edit_view).isFocused && result?.words != null) {
                val current = findCachedView<CleanableEditText>(R.id.search_edit_view).text?.toString()
                if (!current.isNullOrEmpty()) {
                    // Stale results are ignored: a result for "ab" arriving while the field reads
                    // "abc" leaves the overlay as it was.
                    if (current == result.searchWord) {
                        showWordAssociation()
                        val recycler = findCachedView<RecyclerView>(R.id.word_association_recycler)
                        val adapter = recycler.adapter
                        // The adapter and layout manager are created on the first matching result
                        // and reused afterward.
                        if (adapter is WordAssociationAdapter) {
                            adapter.setItems(result.words)
                        } else {
                            WordAssociationAdapter().apply {
                                findCachedView<RecyclerView>(R.id.word_association_recycler)
                                    .layoutManager = LinearLayoutManager(this@NewSearchActivity)
                                findCachedView<RecyclerView>(R.id.word_association_recycler)
                                    .adapter = this
                                setItems(result.words)
                            }
                        }
                    }
                } else hideWordAssociation()
            } else hideWordAssociation()
        }

        // 关键词 → 执行搜索
        mViewModel.keywordLiveData.observe(this) { keyword -> doSearch(keyword) }
    }

    // ====== Fragment 管理 ======

    private fun showDefaultFragment() {
        // commitNow swaps the container synchronously, and the same defaultFragment instance is
        // reused each time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_view, defaultFragment)
            .commitNow()
    }

    private fun showSearchResultFragment(searchWord: String) {
        // Clears results held by the view model before the new result fragment is attached.
        mViewModel.clearResults()
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_view, SearchResultFragment.newInstance(searchWord))
            .commitNow()
    }

    // ====== 显示/隐藏 ======

    private fun showWordAssociation() {
        findCachedView<FrameLayout>(R.id.word_association_layout).visibility = View.VISIBLE
    }

    private fun hideWordAssociation() {
        findCachedView<FrameLayout>(R.id.word_association_layout).visibility = View.GONE
    }

    private fun doSearch(searchWord: String?) {
        // A null or empty word only shows a toast, and nothing is recorded or replaced.
        if (searchWord.isNullOrEmpty()) {
            showToast(R.string.search_text_is_none)
            return
        }
        // Must come before setText below so the text watcher takes its non-focusable branch.
        findCachedView<CleanableEditText>(R.id.search_edit_view).isFocusable = false
        // Each accepted word is passed to insert with the current time in milliseconds.
        SearchHistoryDatabase.getDatabase().getSearchHistoryDao()
            .insert(SearchHistoryItem(searchWord, System.currentTimeMillis()))
        KeyboardUtils.hideSoftInput(this)
        findCachedView<CleanableEditText>(R.id.search_edit_view).setText(searchWord)
        // Puts the cursor after the last character, for example at 3 for "abc".
        findCachedView<CleanableEditText>(R.id.search_edit_view).setSelection(searchWord.length)
        showSearchResultFragment(searchWord)
        // Hidden last, so a lookup result that arrives later is dropped by the observer because
        // the field is no longer focusable.
        hideWordAssociation()
        Logger.log("NewSearchActivity doSearch", searchWord)
    }

    // ====== ViewHolder ======

    /**
     * 联想词 RecyclerView Adapter
     */
    inner class WordAssociationAdapter : RecyclerView.Adapter<TitleViewHolder>() {
        private var items: List<String>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
            return TitleViewHolder(
                LayoutInflater.from(this@NewSearchActivity)
                    .inflate(R.layout.search_word_association_item_layout, parent, false)
            )
        }

        override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
            // Shows an empty string while no items are set.
            holder.mTitle.text = items?.get(position) ?: ""
            // 点击联想词即搜索
            holder.itemView.setOnClickListener { doSearch(items!![position]) }
        }

        /**
         * Zero until setItems supplies a list, and also after a null list is set.
         */
        override fun getItemCount(): Int = items?.size ?: 0

        fun setItems(newItems: List<String>?) {
            items = newItems
            // Rebinds all rows because the whole list is replaced at once.
            notifyDataSetChanged()
        }
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lazy, so the title view is looked up on first access and then kept for the holder's
         * life.
         */
        val mTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.item_title) }
    }

    // ====== 视图缓存 ======

    /** 视图缓存：首次 findViewById 后缓存结果 */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T {
        // Each id is looked up once and kept for the activity's lifetime; the cast is unchecked,
        // so a wrong type argument fails where the result is used rather than here.
        return viewCache.getOrPut(id) { findViewById(id) } as T
    }
}
