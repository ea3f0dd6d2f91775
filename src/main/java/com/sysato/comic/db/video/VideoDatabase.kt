/*
 * Defines the Room database kept in the file videodata.db, with four entity tables and one DAO for
 * each. Callers get it through getDatabase, which builds one shared instance on first use and
 * returns that same object afterwards. When an existing file is at version 13 through 18, Room
 * runs the registered migrations in sequence up to version 19, so each step sees the tables and
 * columns that the earlier steps added.
 */
package com.sysato.comic.db.video

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.sysato.comic.db.video.everyplayrecord.EveryPlayRecordDao
import com.sysato.comic.db.video.everyplayrecord.EveryPlayRecordEntity
import com.sysato.comic.db.video.favorite.FavoriteDao
import com.sysato.comic.db.video.favorite.FavoriteEntity
import com.sysato.comic.db.video.history.HistoryDao
import com.sysato.comic.db.video.history.HistoryEntity
import com.sysato.comic.db.video.playrecord.PlayRecordDao
import com.sysato.comic.db.video.playrecord.PlayRecordEntity

/**
 * The version must equal the end version of the last migration registered in createDatabase;
 * raising it without adding a matching Migration leaves existing files with no registered path.
 */
@Database(
    entities = [
        FavoriteEntity::class,
        HistoryEntity::class,
        EveryPlayRecordEntity::class,
        PlayRecordEntity::class,
    ],
    version = 19,
    exportSchema = false,
)
abstract class VideoDatabase : RoomDatabase() {
    abstract val favoriteDao: FavoriteDao
    abstract val historyDao: HistoryDao
    abstract val playRecordDao: PlayRecordDao
    abstract val everyPlayRecordDao: EveryPlayRecordDao

    companion object {

        /**
         * Volatile, so a thread that reads this outside the lock sees an instance fully assigned
         * by another thread.
         */
        @Volatile
        private var instance: VideoDatabase? = null

        private val lock = Any()

        private fun createDatabase(context: Context): VideoDatabase {
            val builder = Room.databaseBuilder(context, VideoDatabase::class.java, "videodata.db")
            // Room picks each step by its start and end versions, not by its place in this list;
            // what matters is that the steps from 13 to 19 form an unbroken chain.
            builder.addMigrations(
                migration13To14,
                migration14To15,
                migration15To16,
                migration16To17,
                migration17To18,
                migration18To19,
            )
            builder.b()

            return builder.build()
        }

        /**
         * Double-checked creation. The first read skips locking once the instance exists. The
         * second read, inside the lock, stops two threads that both saw null from building two
         * databases. The Context of the first caller is the one the database is built with, and
         * later contexts are ignored.
         */
        fun getDatabase(context: Context): VideoDatabase {
            return instance ?: synchronized(lock) {
                instance ?: createDatabase(context).also { instance = it }
            }
        }

        // 添加新的表
        private val migration13To14 = object : Migration(13, 14) {
            // Creates every_play_record with nullable video_id and episode columns;
            // migration18To19 later rebuilds this table with NOT NULL columns.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE every_play_record " +
                        "(_id INTEGER PRIMARY KEY,video_id INTEGER,episode INTEGER);"
                )
            }
        }

        // 添加新的列
        private val migration14To15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // ALTER TABLE can only add columns, so existing rows take operate 0 from the
                // DEFAULT.
                database.execSQL("ALTER TABLE video_info ADD operate INTEGER DEFAULT 0")
            }
        }

        // 添加新的列
        private val migration15To16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE video_info ADD updated_at INTEGER DEFAULT 0")
            }
        }

        private val migration16To17 = object : Migration(16, 17) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Divides only large time_stamp values by 1000: for example, 1600000000000 becomes
                // 1600000000, while 1600000000 stays as it is. The WHERE clause keeps rows already
                // at or below the threshold from being scaled again.
                database.execSQL("UPDATE video_info SET time_stamp = time_stamp/1000  WHERE time_stamp > 100000000000")
            }
        }

        private val migration17To18 = object : Migration(17, 18) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Two statements are needed because SQLite's ALTER TABLE adds one column per
                // statement.
                database.execSQL("ALTER TABLE video_cloud ADD episode_id INTEGER DEFAULT 0")
                database.execSQL("ALTER TABLE video_cloud ADD history_status INTEGER DEFAULT 0")
            }
        }

        private val migration18To19 = object : Migration(18, 19) {
            // SQLite cannot make a column NOT NULL in place, so each table is rebuilt. The steps
            // are to create a strict copy, copy the rows with IFNULL defaults, drop the old table,
            // and then rename the copy where needed.
            override fun migrate(database: SupportSQLiteDatabase) {
                //视频信息旧表迁移至新表，旧表删除
                database.execSQL(
                    """
                    CREATE TABLE new_video_info (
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
                                  )""".trimIndent()
                )
                // Columns are matched by position, not by the SELECT aliases. So image_url fills
                // cover, title fills name, author fills actor, has_new fills is_new, time_stamp
                // fills recent_date and episode_num fills episode_count. A null id becomes 0, and
                // INSERT OR REPLACE lets a later row with the same id overwrite an earlier one, so
                // several null-id rows end up as one row with id 0. A null operate becomes -1, not
                // 0.
                database.execSQL(
                    """INSERT OR REPLACE INTO new_video_info (id, cover, name, actor, episode_status, is_new, recent_date, episode_count, updated_at, operate)
SELECT
IFNULL(id, 0) id, 
IFNULL(image_url, '') image_url, 
IFNULL(title, '') title, 
IFNULL(author, '') author, 
IFNULL(episode_status, 0) episode_status, 
IFNULL(has_new, 0) has_new, 
IFNULL(time_stamp, 0) time_stamp, 
IFNULL(episode_num, 0) episode_num, 
IFNULL(updated_at, 0) updated_at, 
IFNULL(operate, -1) operate 
FROM video_info"""
                )
                // The drop must come before the rename; the copy then takes the new name
                // video_favorite in place of video_info.
                database.execSQL("DROP TABLE video_info")
                database.execSQL("ALTER TABLE new_video_info RENAME TO video_favorite")

                //视频历史信息旧表迁移至新表，旧表删除
                database.execSQL(
                    """
                    CREATE TABLE video_history (
                        comic_id INTEGER PRIMARY KEY NOT NULL,
                        video_episode_id INTEGER NOT NULL,
                        video_episode_count INTEGER NOT NULL,
                        image_url TEXT NOT NULL,
                        title TEXT NOT NULL,
                        author TEXT NOT NULL,
                        episode_index INTEGER NOT NULL,
                        episode_title TEXT NOT NULL,
                        episode_status INTEGER NOT NULL,
                        last_position INTEGER NOT NULL,
                        last_path_index INTEGER NOT NULL,
                        last_sub_position INTEGER NOT NULL,
                        last_play_date INTEGER NOT NULL,
                        episode_id INTEGER NOT NULL,
                        history_status INTEGER NOT NULL
                                  )""".trimIndent()
                )
                // Copies video_cloud into the new video_history column for column. A null comic_id
                // becomes 0, and rows that share a comic_id collapse into the last one copied.
                database.execSQL(
                    """INSERT OR REPLACE INTO video_history (comic_id, video_episode_id, video_episode_count, image_url, title, author, episode_index, episode_title, episode_status, last_position, last_path_index, last_sub_position, last_play_date, episode_id, history_status)
SELECT
IFNULL(comic_id, 0) comic_id, 
IFNULL(video_episode_id, 0) video_episode_id, 
IFNULL(video_episode_count, 0) video_episode_count, 
IFNULL(image_url, '') image_url, 
IFNULL(title, '') title, 
IFNULL(author, '') author, 
IFNULL(episode_index, 0) episode_index, 
IFNULL(episode_title, '') episode_title, 
IFNULL(episode_status, 0) episode_status, 
IFNULL(last_position, 0) last_position, 
IFNULL(last_path_index, 0) last_path_index, 
IFNULL(last_sub_position, 0) last_sub_position, 
IFNULL(last_play_date, 0) last_play_date, 
IFNULL(episode_id, 0) episode_id,
IFNULL(history_status, 0) history_status
FROM video_cloud"""
                )
                // video_cloud is dropped with no rename, since its rows now live in video_history.
                database.execSQL("DROP TABLE video_cloud")

                //视频历史观看记录旧表迁移至新表，旧表删除
                database.execSQL(
                    """
                    CREATE TABLE new_every_play_record (
                        _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        video_id INTEGER NOT NULL,                     
                        episode_id INTEGER NOT NULL                     
                                  )""".trimIndent()
                )
                // The old episode column fills the new episode_id column by position.
                database.execSQL(
                    """INSERT OR REPLACE INTO new_every_play_record (_id, video_id, episode_id)
SELECT
IFNULL(_id, 0) _id, 
IFNULL(video_id, 0) video_id, 
IFNULL(episode, 0) episode
FROM every_play_record"""
                )
                database.execSQL("DROP TABLE every_play_record")
                // The rename comes after the drop, so the rebuilt table keeps the name
                // every_play_record.
                database.execSQL("ALTER TABLE new_every_play_record RENAME TO every_play_record")

                //视频历史播放记录旧表迁移至新表，旧表删除
                database.execSQL(
                    """
                    CREATE TABLE new_play_record (
                        _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        video_id INTEGER NOT NULL,                     
                        episode INTEGER NOT NULL                     
                                  )""".trimIndent()
                )
                database.execSQL(
                    """INSERT OR REPLACE INTO new_play_record (_id, video_id, episode)
SELECT
IFNULL(_id, 0) _id, 
IFNULL(video_id, 0) video_id, 
IFNULL(episode, 0) episode
FROM play_record"""
                )
                database.execSQL("DROP TABLE play_record")
                database.execSQL("ALTER TABLE new_play_record RENAME TO play_record")
            }
        }
    }
}
