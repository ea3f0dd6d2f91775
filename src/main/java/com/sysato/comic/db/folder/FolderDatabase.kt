/*
 * Opens the Room database file folder.db, which holds the folder and folder item tables, and gives
 * each process one lazily built instance. Both DAOs come from that same instance.
 */
package com.sysato.comic.db.folder

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Folder::class, FolderItem::class],
    version = 1,
    exportSchema = true
)
abstract class FolderDatabase : RoomDatabase() {
    abstract fun folderDao(): FolderDao
    abstract fun folderItemDao(): FolderContentDao
    companion object {
        @Volatile
        private var instance: FolderDatabase? = null

        private val lock = Any()

        /**
         * No migrations or fallback are registered, so raising the version above 1 needs a
         * migration added here, or Room will fail to open an existing file.
         */
        private fun buildDatabase(context: Context): FolderDatabase {
            return Room.databaseBuilder(
                context,
                FolderDatabase::class.java, "folder.db"
            ).build()
        }

        fun getInstance(context: Context): FolderDatabase {
            // The second null check under lock prevents two threads from each building a database.
            return instance ?: synchronized(lock) {
                instance ?: buildDatabase(
                    context
                ).also {
                    instance = it
                }
            }
        }
    }

}
