/*
 * Holds one Room database for search history, built on first use from the application context and
 * shared through the companion object.
 */
package com.sysato.comic.search.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.context.SdkApplication

@Database(entities = [SearchHistoryItem::class], version = 1, exportSchema = false)
abstract class SearchHistoryDatabase : RoomDatabase() {

    abstract fun getSearchHistoryDao(): SearchHistoryDao

    companion object {

        @Volatile
        private var instance: SearchHistoryDatabase? = null

        fun getDatabase(): SearchHistoryDatabase {
            // Double-checked locking: the volatile read skips the lock once the database exists,
            // and the second check inside synchronized keeps two threads from both building one.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(SdkApplication.getInstance(),
                        SearchHistoryDatabase::class.java,
                        "search_history.db").run {
                    // Lets queries run on the main thread without Room throwing.
                    allowMainThreadQueries()
                    build()
                }.also { instance = it }
            }
        }
    }
}
