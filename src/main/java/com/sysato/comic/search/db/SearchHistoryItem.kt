/*
 * One saved search: the word is the primary key, so it is unique per row, and timeStamps orders
 * the history list.
 */
package com.sysato.comic.search.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_table")
data class SearchHistoryItem(
        @PrimaryKey @ColumnInfo(name = "word") val word: String,
        @ColumnInfo(name = "timeStamps") val timeStamps: Long
)
