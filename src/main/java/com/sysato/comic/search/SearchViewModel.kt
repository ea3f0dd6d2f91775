/*
 * Backs a search screen. Each load method starts a coroutine in viewModelScope, calls the
 * SearchRepository and publishes the outcome through a private MutableLiveData that is exposed
 * read-only. Hot words, recommendations and word association are published only on success. Search
 * and "more" results are wrapped in LoadState, so failures also reach observers. Search history
 * comes straight from the repository's DAO as LiveData, and clearResults resets the two LoadState
 * streams.
 */
package com.sysato.comic.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.home.ApiService
import app.home.state.ErrorMoreCode
import app.home.state.LoadState
import app.home.state.Result
import com.sysato.comic.search.db.SearchHistoryItem
import com.sysato.comic.search.model.SearchHotWordResult
import com.sysato.comic.search.model.SearchResult
import com.sysato.comic.search.model.SearchTypeMoreResult
import com.sysato.comic.search.model.SearchTypeRecommendResult
import com.sysato.comic.search.model.SearchWordAssociationResult
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {

    /**
     * Each ViewModel instance builds its own repository over a fresh ApiService.create() client.
     */
    private val repository: SearchRepository = SearchRepository(ApiService.create())

    private val wordAssociationData = MutableLiveData<SearchWordAssociationResult?>()
    val wordAssociationLiveData: LiveData<SearchWordAssociationResult?>
        get() = wordAssociationData

    private val hotWordData = MutableLiveData<SearchHotWordResult>()
    val hotWordLiveData: LiveData<SearchHotWordResult>
        get() = hotWordData

    private val recommendData = MutableLiveData<SearchTypeRecommendResult>()
    val recommendLiveData: LiveData<SearchTypeRecommendResult>
        get() = recommendData

    /**
     * Nullable so that clearResults can publish null as a "nothing shown" state.
     */
    private val searchResultData = MutableLiveData<LoadState<SearchResult>?>()
    val searchResultLiveData: LiveData<LoadState<SearchResult>?>
        get() = searchResultData

    private val moreResultData = MutableLiveData<LoadState<SearchTypeMoreResult>?>()
    val moreResultLiveData: LiveData<LoadState<SearchTypeMoreResult>?>
        get() = moreResultData

    private val keywordData = MutableLiveData<String?>()
    val keywordLiveData: LiveData<String?>
        get() = keywordData

    // 获取历史记录
    val historyLiveData: LiveData<List<SearchHistoryItem>> = repository.historyDao.getAllHistory()

    fun clearHistory() {
        repository.clearHistory()
    }

    // 保存搜索词
    fun saveSearchWord(word: String) {
        // This only publishes the word to keywordLiveData; it does not write to the history DAO.
        // postValue delivers the value later on the main thread.
        keywordData.postValue(word)
    }

    // 获取热门搜索词
    fun loadHotWords() {
        viewModelScope.launch {
            val result = repository.fetchHotWords()
            // There is no branch for non-Success results, so a failure posts nothing and
            // hotWordLiveData keeps its previous value.
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    hotWordData.postValue(data)
                }
            }
        }
    }

    // 获取搜索更多
    fun loadMoreResults(word: String, type: Int, page: Int) {
        viewModelScope.launch {
            val result = repository.fetchSearchMore(word, type, page)
            // The type is recorded before the result is checked, so a success carries the
            // requested type even when no field matches it.
            val moreResult = SearchTypeMoreResult().also {
                it.type = type
            }
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    // 对应数据填充
                    when (type) {
                        // For example, type 3 fills only bookResult. A type outside 1 to 4 still
                        // posts Normal, with every data field left unset.
                        1 -> moreResult.comicResult = data
                        2 -> moreResult.videoResult = data
                        3 -> moreResult.bookResult = data
                        4 -> moreResult.audioResult = data
                        else -> {}
                    }
                    moreResultData.postValue(LoadState.Normal(moreResult))
                }
                is Result.Failure -> {
                    // ErrorMoreCode carries the requested type, so an observer can tell which
                    // section failed to load more.
                    moreResultData.postValue(LoadState.ErrorMore(ErrorMoreCode(type)))
                }
            }
        }
    }

    // 多类型推荐
    fun loadRecommend(type: Int, page: Int) {
        viewModelScope.launch {
            val result = repository.fetchRecommend(type, page)
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    val recommendResult = SearchTypeRecommendResult()
                    recommendResult.type = type
                    // 根据类型选择设置
                    when (type) {
                        1 -> recommendResult.comicRecommend = data
                        2 -> recommendResult.videoRecommend = data
                        3 -> recommendResult.bookRecommend = data
                        4 -> recommendResult.audioRecommend = data
                        else -> {}
                    }
                    recommendData.postValue(recommendResult)
                }
            }
        }
    }

    // 搜索
    fun searchWord(word: String) {
        viewModelScope.launch {
            val result = repository.fetchSearchResult(word)
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    // The query is stamped onto the response so that observers receive the word
                    // together with its results.
                    data.searchWord = word
                    searchResultData.postValue(LoadState.Normal(data))
                }
                else -> {
                    // Every result that is not a Success ends up here as an Error state, so the UI
                    // always gets an answer.
                    searchResultData.postValue(LoadState.Error())
                }
            }
        }
    }

    // 搜索联想
    fun loadWordAssociation(word: String) {
        // Calls are not cancelled when a new one starts, so with overlapping calls the value
        // posted last is the one that remains.
        viewModelScope.launch {
            val result = repository.fetchWordAssociation(word)
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    data.searchWord = word
                    wordAssociationData.postValue(data)
                }
            }
        }
    }

    fun clearResults() {
        // This uses setValue, so it must run on the main thread. A search still in flight can post
        // after it and replace the null.
        searchResultData.value = null
        moreResultData.value = null
    }
}
