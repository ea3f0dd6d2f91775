/*
 * Room access to saved search words: insert writes a row, getAllHistory observes the whole table
 * with the largest timestamp first, and clearAll empties it.
 */
package com.sysato.comic.search.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SearchHistoryDao {

    /**
     * Because word is the primary key, inserting a repeated word replaces its row, so only its
     * newest timestamp is kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: SearchHistoryItem)

    @Query("Select * from search_table ORDER BY timeStamps DESC")
    fun getAllHistory(): LiveData<List<SearchHistoryItem>>

    @Query("Delete from search_table")
    fun clearAll()
}
