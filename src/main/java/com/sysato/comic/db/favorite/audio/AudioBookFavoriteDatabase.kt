/*
 * Room database holding the audio-book favorites table, opened once and shared through
 * getDatabase. Version 1 is brought to version 2 by MIGRATION_1_2, which rebuilds the table. Any
 * other upgrade without a migration falls back to dropping and recreating the data.
 */
package com.sysato.comic.db.favorite.audio

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [AudioBookFavoriteEntity::class], version = 2, exportSchema = false)
abstract class AudioBookFavoriteDatabase : RoomDatabase() {

    abstract fun audioBookFavoriteDao(): AudioBookFavoriteDao

    companion object {

        @Volatile private var instance: AudioBookFavoriteDatabase? = null
        private val lock = Any()

        fun getDatabase(context: Context): AudioBookFavoriteDatabase {
            // Double-checked locking: once the database is built, the unlocked read of the
            // volatile field returns it at once. The second check inside the lock stops two
            // threads that both saw null from building two instances.
            return instance ?: synchronized(lock) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): AudioBookFavoriteDatabase {
            return Room.databaseBuilder(context, AudioBookFavoriteDatabase::class.java, "audio_book_favorite.db")
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration()
                    .build()
        }

        /**
         * The table is rebuilt rather than altered in four steps: create the new shape, copy the
         * rows across, drop the old table, then rename the copy to the old name.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                            CREATE TABLE new_audio_book_favorite (
                                id INTEGER PRIMARY KEY NOT NULL,
                                cover TEXT NOT NULL,                     
                                name TEXT NOT NULL,
                                actor TEXT NOT NULL,
                                episode_status INTEGER NOT NULL,
                                is_new INTEGER NOT NULL,
                                recent_date INTEGER NOT NULL,
                                episode_count INTEGER NOT NULL,
                                updated_at INTEGER NOT NULL,
                                operate INTEGER NOT NULL
                            )
                        """.trimIndent())
                // INSERT matches columns by position, not by SELECT alias, so author fills actor,
                // status fills episode_status, recent_data fills recent_date and update_time fills
                // updated_at. IFNULL turns old NULLs into values the NOT NULL columns accept. For
                // example, a version 1 row with NULL author gets actor '', and a NULL operate
                // becomes -1.
                database.execSQL("""
                            INSERT INTO new_audio_book_favorite (id, cover, name, actor, episode_status, is_new, recent_date, episode_count, updated_at, operate)
                            SELECT
                            IFNULL(id, 0) id, 
                            IFNULL(cover, '') cover, 
                            IFNULL(name, '') name, 
                            IFNULL(author, '') author, 
                            IFNULL(status, 0) status, 
                            IFNULL(is_new, 0) is_new, 
                            IFNULL(recent_data, 0) recent_data, 
                            IFNULL(episode_count, 0) episode_count, 
                            IFNULL(update_time, 0) update_time, 
                            IFNULL(operate, -1) operate 
                            FROM audio_book_favorite
                        """.trimIndent())
                // The old table is dropped only after the copy, so the rename can reuse its name.
                database.execSQL("""DROP TABLE audio_book_favorite""")
                database.execSQL("""ALTER TABLE new_audio_book_favorite RENAME TO audio_book_favorite""")
            }
        }
    }
}
