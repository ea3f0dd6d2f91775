/*
 * Opens the Room database file comic_favorite.db, which holds one table, and shares a single
 * lazily built instance per process. It uses the same locking pattern as the book favorites
 * database. Six chained migrations take a stored file from any version between 1 and 6 up to 7.
 * The last one rebuilds the table so no column can hold null. hasColumn serves MIGRATION_5_6,
 * which adds a column only when it is missing.
 */
package com.sysato.comic.db.favorite.comic

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ComicFavorite::class],
    version = 7,
    exportSchema = true
)
abstract class ComicFavoriteDatabase : RoomDatabase() {
    abstract fun comicFavoriteDao(): ComicFavoriteDao

    companion object {
        @Volatile
        private var instance: ComicFavoriteDatabase? = null

        private val lock = Any()

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {

            }
        }
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE comic_favorite ADD operate INTEGER DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE comic_favorite ADD updated_at INTEGER DEFAULT 0")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows above the threshold are divided by 1000 using integer division, so
                // 1,600,000,000,500 becomes 1,600,000,000. Smaller values stay unchanged.
                database.execSQL("UPDATE comic_favorite SET recent_date = recent_date/1000  WHERE recent_date > 100000000000")
            }
        }
        /**operate列不存在时补上*/
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The check skips the ALTER when operate already exists, for example after
                // MIGRATION_2_3 added it, since adding an existing column would make SQLite raise
                // an error.
                if (!hasColumn(database, "comic_favorite", "operate")) {
                    database.execSQL("ALTER TABLE comic_favorite ADD operate INTEGER DEFAULT 0")
                }
            }
        }

        /**重建表，各列改为NOT NULL*/
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The new table keeps the same column names as the old one, but every column is
                // NOT NULL and id is the primary key.
                database.execSQL("""CREATE TABLE new_comic_favorite (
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
                // Nulls are replaced while rows are copied: text becomes an empty string, numbers
                // become 0, and operate becomes -1.
                database.execSQL("""INSERT INTO new_comic_favorite (id, cover, name, actor, episode_status, is_new, recent_date, episode_count, updated_at, operate)
SELECT
IFNULL(id, 0) id, 
IFNULL(cover, '') cover, 
IFNULL(name, '') name, 
IFNULL(actor, '') actor, 
IFNULL(episode_status, 0) episode_status, 
IFNULL(is_new, 0) is_new, 
IFNULL(recent_date, 0) recent_date, 
IFNULL(episode_count, 0) episode_count, 
IFNULL(updated_at, 0) updated_at, 
IFNULL(operate, -1) operate 
FROM comic_favorite""".trimIndent())
                // The drop must come before the rename so that comic_favorite is free for the new
                // table to take.
                database.execSQL("""DROP TABLE comic_favorite""")
                database.execSQL("""ALTER TABLE new_comic_favorite RENAME TO comic_favorite""")

            }
        }

        /**
         * 检查列是否存在
         */
        private fun hasColumn(db: SupportSQLiteDatabase, tableName: String, columnName: String): Boolean {
            // Any failure in the query, such as a missing table, is reported as the column being
            // absent.
            try {
                // LIMIT 0 returns no rows, but the cursor still carries the table's column names.
                val cursor = db.query("SELECT * FROM $tableName LIMIT 0", null as Array<Any?>?)
                cursor.use {
                    // getColumnIndex gives -1 for a name that is not among the result's columns.
                    // The use block closes the cursor even on this early return.
                    return it.getColumnIndex(columnName) != -1
                }
            } catch (e: Exception) {
                return false
            }
        }

        private fun buildDatabase(context: Context): ComicFavoriteDatabase {
            return Room.databaseBuilder(
                context,
                ComicFavoriteDatabase::class.java, "comic_favorite.db"
            ).apply {
                addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7
                )
                // If the stored version has no migration path, Room recreates the tables empty
                // instead of throwing.
                fallbackToDestructiveMigration()
            }.build()
        }

        fun getInstance(context: Context): ComicFavoriteDatabase {
            // The repeated null check inside synchronized ensures only the first thread to enter
            // builds the database.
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
