/*
 * Lazily created process-wide singleton that opens download_audio_book.db with Room and forwards
 * chapter reads, inserts and deletes to the DAO. Main-thread queries are allowed, so each method
 * runs its SQL synchronously on the calling thread.
 */
package com.sysato.comic.db.download;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.context.SdkApplication;

import java.util.List;

public class DownloadAudioBookManager {

    private static volatile DownloadAudioBookManager instance;
    private DownloadAudioBookDatabase database;

    private DownloadAudioBookManager(Context context) {
        RoomDatabase.Builder<DownloadAudioBookDatabase> builder =
                Room.databaseBuilder(context, DownloadAudioBookDatabase.class, "download_audio_book.db");
        builder.allowMainThreadQueries();
        database = builder.build();
    }

    /**
     * Double-checked locking on the volatile field, so only one manager and one database are ever
     * built, using the application context.
     */
    public static DownloadAudioBookManager getInstance() {
        if (instance == null) {
            synchronized (DownloadAudioBookManager.class) {
                if (instance == null) {
                    instance = new DownloadAudioBookManager(SdkApplication.getInstance());
                }
            }
        }
        return instance;
    }

    // 实现数据的增删改查
    // 根据bookId和episodeId删除章节
    public void deleteChapter(int bookId, int episodeId) {
        // Deletes the rows matching both ids; when no row matches, nothing happens.
        database.getDownloadDao().deleteByBookAndEpisode(bookId, episodeId);
    }

    // 获取所有的章节信息
    public List<DownloadAudioBookInfo> getAllChapters() {
        List<DownloadAudioBookInfo> chapters = database.getDownloadDao().getAll();
        return chapters;
    }

    /**
     * A chapter whose rowId already exists replaces that row; a chapter with rowId 0 is added as a
     * new row with a fresh id.
     */
    public void addChapter(DownloadAudioBookInfo chapter) {
        database.getDownloadDao().insert(chapter);
    }

    // 根据episodeId获取章节
    public DownloadAudioBookInfo getChapterByEpisode(int episodeId) {
        // Returns null when no row has this episodeId, and only the first row when several do.
        DownloadAudioBookInfo chapter = database.getDownloadDao().getByEpisodeId(episodeId);
        return chapter;
    }
}
