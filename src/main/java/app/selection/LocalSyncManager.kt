/*
 * Loads favorites and history from several local stores in a background task. It merges each into
 * one ComicDetail list sorted newest first and hands that list to a ComicListCallback. Each of the
 * two loads keeps its own flag in the companion object. A call that arrives while the same load is
 * running is dropped, not queued. The callback is invoked from doInBackground before the flag is
 * cleared.
 */
package app.selection

import android.text.TextUtils
import app.context.task.BackgroundTask
import app.context.task.TaskRunner
import com.sysato.comic.db.BookFavoriteProvider
import com.sysato.comic.db.BookHistoryProvider
import com.sysato.comic.db.ComicFavoriteProvider
import com.sysato.comic.db.ComicHistoryProvider
import com.sysato.comic.db.VideoDataProvider
import com.sysato.comic.logics.FavoriteManager
import com.sysato.comic.logics.HistoryDao
import com.sysato.comic.models.ComicDetailResult.ComicDetail

class LocalSyncManager {

    companion object LocalSyncLoader {
        /**
         * Set before the task is queued and cleared after the callback returns, so the flag covers
         * the whole load.
         */
        private var favoriteSyncing = false
        private var historySyncing = false

        fun loadFavorites(callback: ComicListCallback) {
            // A second call during a load returns at once and never invokes its callback.
            if (favoriteSyncing) {
                return
            }
            favoriteSyncing = true
            // load local favorites
            TaskRunner.execute(object : BackgroundTask() {
                override fun doInBackground() {
                    val comicFavorites = ComicFavoriteProvider.getFavorites()
                    val bookFavorites = BookFavoriteProvider.getFavorites()
                    val videoFavorites = VideoDataProvider.getFavorites()
                    val localDetails = ArrayList<ComicDetail>()
                    val localFavorites = FavoriteManager.getFavorites()
                    localFavorites?.forEach {
                        // Entries whose name is null or empty are left out.
                        if (!TextUtils.isEmpty(it.name)) {
                            localDetails.add(FavoriteManager.toComicDetail(it))
                        }
                    }
                    val favorites = ArrayList(comicFavorites)
                    favorites.addAll(bookFavorites)
                    favorites.addAll(videoFavorites)
                    favorites.addAll(localDetails)
                    // Sorts by recentDate, newest first. Because o2 and o1 are swapped in
                    // compareValues, null dates sort last, so dates 5, null, 9 become 9, 5, null.
                    if (favorites.size > 1) {
                        favorites.sortWith { o1, o2 -> compareValues(o2.recentDate, o1.recentDate) }
                    }
                    // inform result
                    callback.onResult(favorites)
                    favoriteSyncing = false
                }
            })
        }

        fun loadHistory(callback: ComicListCallback) {
            if (historySyncing) {
                return
            }
            historySyncing = true
            // load local history
            TaskRunner.execute(object : BackgroundTask() {
                override fun doInBackground() {
                    val comicHistoryList = ComicHistoryProvider.queryHistoryDetails()
                    val bookHistoryList = BookHistoryProvider.getHistoryList()
                    val videoHistoryList = VideoDataProvider.getPlayHistory()
                    val localDetails = ArrayList<ComicDetail>()
                    val histories = HistoryDao.getAllRecords()
                    // Every history record is converted, with no name filter as the favorites
                    // have.
                    histories?.forEach {
                        localDetails.add(HistoryDao.toComicDetail(it))
                    }
                    val historyList = ArrayList(comicHistoryList)
                    historyList.addAll(bookHistoryList)
                    historyList.addAll(videoHistoryList)
                    historyList.addAll(localDetails)
                    if (historyList.size > 1) {
                        historyList.sortWith { o1, o2 -> compareValues(o2.recentDate, o1.recentDate) }
                    }
                    callback.onResult(historyList)
                    // Cleared only after onResult returns, so a loadHistory call made from inside
                    // the callback is ignored.
                    historySyncing = false
                }
            })
        }
    }
}
