/*
 * Opens the Room database file book_favorite.db, which holds one table, and hands out a single
 * shared instance per process. getInstance builds it on first use through buildDatabase. A stored
 * file at version 1 to 4 is then upgraded one registered step at a time until it reaches version
 * 5.
 */
package com.sysato.comic.db.favorite.book

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [BookFavorite::class],
    version = 5,
    exportSchema = false
)
abstract class BookFavoriteDatabase : RoomDatabase() {
    abstract fun bookFavoriteDao(): BookFavoriteDao

    companion object {
        @Volatile
        private var instance: BookFavoriteDatabase? = null

        private val lock = Any()

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE book_favorite ADD operate INTEGER DEFAULT 0")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE book_favorite ADD updated_at INTEGER DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Integer division applies only above the threshold: 1,600,000,000,000 becomes
                // 1,600,000,000, while 1,600,000,000 is left as it is.
                database.execSQL("UPDATE book_favorite SET recent_date = recent_date/1000  WHERE recent_date > 100000000000")
            }
        }
        /**将book_id重命名为id*/
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Builds a replacement table in which id takes the place of book_id and every
                // column is NOT NULL.
                database.execSQL("""CREATE TABLE new_book_favorite (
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
              )""".trimIndent())
                // Copies every row and fills nulls: text becomes an empty string and numbers
                // become 0. The exception is operate, which becomes -1, unlike the 0 default added
                // by MIGRATION_1_2.
                database.execSQL("""INSERT INTO new_book_favorite (id, cover, name, actor, episode_status, is_new, recent_date, episode_count, updated_at, operate)
SELECT
IFNULL(book_id, 0) id, 
IFNULL(cover, '') cover, 
IFNULL(name, '') name, 
IFNULL(actor, '') actor, 
IFNULL(episode_status, 0) episode_status, 
IFNULL(is_new, 0) is_new, 
IFNULL(recent_date, 0) recent_date, 
IFNULL(episode_count, 0) episode_count, 
IFNULL(updated_at, 0) updated_at, 
IFNULL(operate, -1) operate 
FROM book_favorite""".trimIndent())
                // The old table is dropped first so that its name is free for the rename that
                // follows.
                database.execSQL("""DROP TABLE book_favorite""")
                database.execSQL("""ALTER TABLE new_book_favorite RENAME TO book_favorite""")
            }
        }


        private fun buildDatabase(context: Context): BookFavoriteDatabase {
            return Room.databaseBuilder(
                context,
                BookFavoriteDatabase::class.java, "book_favorite.db"
            ).apply {
                addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                // When the registered migrations offer no path from the stored version, Room drops
                // and recreates the tables, so saved favorites are lost instead of the open
                // failing.
                fallbackToDestructiveMigration()
            }.build()
        }

        fun getInstance(context: Context): BookFavoriteDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // each building a database.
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
