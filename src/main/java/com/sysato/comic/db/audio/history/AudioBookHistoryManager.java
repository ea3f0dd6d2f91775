/*
 * Wraps a Room database file, audio_book_history.db, behind a lazily created process-wide
 * singleton, and reaches book-level history rows through historyDao and per-episode rows through
 * episodeHistoryDao. History rows travel in both directions between the local table and the cloud
 * model UploadCloudHistory: queryUploadHistories maps stored rows out into upload items, and
 * saveUploadHistories maps downloaded items back and writes them in one batch. The database is
 * opened with main-thread queries allowed, so each method runs its SQL synchronously on the
 * caller's thread. A 1-to-2 migration adds the history_status column to older files.
 */
package com.sysato.comic.db.audio.history;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.context.SdkApplication;

import com.sysato.comic.models.UploadCloudHistory;

import java.util.ArrayList;
import java.util.List;

public class AudioBookHistoryManager {

    /**
     * Built once in the constructor; every public method delegates to one of its DAOs.
     */
    private AudioBookHistoryDataBase database;

    private static volatile AudioBookHistoryManager instance;

    /**
     * The first call builds the manager and its database from the application context; later calls
     * return the same object. The volatile field and the second null check inside the lock stop
     * two threads from each building a manager.
     */
    public static AudioBookHistoryManager getInstance() {
        if (instance == null) {
            synchronized (AudioBookHistoryManager.class) {
                if (instance == null) {
                    instance = new AudioBookHistoryManager(SdkApplication.getInstance());
                }
            }
        }
        return instance;
    }

    // 声明一个数据库升级的常量，方便后续使用
    private Migration migration = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // SQLite refuses to add a NOT NULL column without a default, so DEFAULT 0 is required
            // here; rows that existed before the upgrade read history_status as 0.
            database.execSQL("ALTER TABLE audio_book_history  ADD COLUMN history_status INTEGER NOT NULL DEFAULT 0");
        }
    };

    // 创建数据库
    private AudioBookHistoryManager(Context context) {
        RoomDatabase.Builder<AudioBookHistoryDataBase> db = Room.databaseBuilder(context, AudioBookHistoryDataBase.class, "audio_book_history.db");
        // Without this Room throws when a DAO method is called on the main thread; with it each
        // call simply blocks its calling thread until the SQL finishes.
        db.allowMainThreadQueries();
        // Registers the ALTER above so Room can carry a file at schema version 1 forward in place
        // when it is opened.
        db.addMigrations(migration);
        database = db.build();
    }

    // 清除所有历史纪录
    public void clearAll() {
        // Only the history table is emptied here; rows held by episodeHistoryDao are left as they
        // are.
        database.historyDao().deleteAll();
    }

    // 添加集合
    public void addAll(List<AudioBookHistory> list) {
        database.historyDao().delete(list);
    }

    /**
     * A positive limit selects findRecentAfterWithLimit, while zero or a negative value reads
     * every match through findRecentAfter; for example, limit 20 passes 20 on, and limit 0 applies
     * no cap. A null list from the DAO produces an empty list, so the result is never null.
     */
    public ArrayList<UploadCloudHistory> queryUploadHistories(long userId, int limit) {
        List<AudioBookHistory> histories;
        if (limit > 0) {
            histories = database.historyDao().findRecentAfterWithLimit(userId, limit);
        } else {
            histories = database.historyDao().findRecentAfter(userId);
        }
        ArrayList<UploadCloudHistory> uploadHistories = new ArrayList<>();
        if (histories != null) {
            for (AudioBookHistory history : histories) {
                // Field names differ between the two models: bookId becomes cartoonId, cover
                // becomes imageUrl and recentDate becomes operatingTime. saveUploadHistories
                // applies the reverse mapping, so a field added to one method must be added to the
                // other.
                UploadCloudHistory.AudioBookHistory audioBookHistory = new UploadCloudHistory.AudioBookHistory();
                audioBookHistory.type = 4;
                audioBookHistory.cartoonId = history.bookId;
                audioBookHistory.episodeCount = history.episodeCount;
                audioBookHistory.episodeId = history.episodeId;
                audioBookHistory.episodeIndex = history.episodeIndex;
                audioBookHistory.author = history.author;
                audioBookHistory.imageUrl = history.cover;
                audioBookHistory.name = history.name;
                audioBookHistory.status = history.status;
                audioBookHistory.operatingTime = history.recentDate;
                audioBookHistory.historyStatus = history.historyStatus;
                audioBookHistory.position = history.position;
                uploadHistories.add(new UploadCloudHistory(audioBookHistory));
            }
        }
        return uploadHistories;
    }

    // 获取该书的所有章节
    public List<AudioBookEpisodeHistory> getChapters(int bookId) {
        List<AudioBookEpisodeHistory> list = database.episodeHistoryDao().findByCartoonId(bookId);
        return list;
    }

    // 获取所有的记录
    public List<AudioBookHistory> getAllRecords() {
        List<AudioBookHistory> historyList = database.historyDao().findAllActive();
        return historyList;
    }

    // 计算纪录总个数
    public int countRecords(long userId) {
        int count = database.historyDao().countRecentAfter(userId);
        return count;
    }

    // 根据bookId获取当前纪录
    public AudioBookHistory getRecord(int bookId) {
        AudioBookHistory audioBookHistory = database.historyDao().findActiveById(bookId);
        return audioBookHistory;
    }

    /**
     * A null list is ignored. Each item is unpacked with toAudioBookHistory and copied field by
     * field, reversing queryUploadHistories; the type tag is not carried back. All rows then go to
     * insertAll in one DAO call, and an empty result makes no call at all.
     */
    public void saveUploadHistories(ArrayList<UploadCloudHistory> uploadHistories) {
        if (uploadHistories == null) {
            return;
        }
        List<AudioBookHistory> audioBookHistories = new ArrayList<>();
        for (UploadCloudHistory uploadHistory : uploadHistories) {
            UploadCloudHistory.AudioBookHistory audioBookUploadHistory = uploadHistory.toAudioBookHistory();
            AudioBookHistory history = new AudioBookHistory();
            history.bookId = audioBookUploadHistory.cartoonId;
            history.cover = audioBookUploadHistory.imageUrl;
            history.name = audioBookUploadHistory.name;
            history.author = audioBookUploadHistory.author;
            history.status = audioBookUploadHistory.status;
            history.episodeCount = audioBookUploadHistory.episodeCount;
            history.episodeIndex = audioBookUploadHistory.episodeIndex;
            history.episodeId = audioBookUploadHistory.episodeId;
            history.position = audioBookUploadHistory.position;
            history.recentDate = audioBookUploadHistory.operatingTime;
            history.historyStatus = audioBookUploadHistory.historyStatus;
            audioBookHistories.add(history);
        }
        if (audioBookHistories.size() > 0) {
            insertAll(audioBookHistories);
        }
    }

    // 添加章节
    public void addChapter(AudioBookEpisodeHistory history) {
        database.episodeHistoryDao().insert(history);
    }

    // 添加纪录
    public void addRecord(AudioBookHistory audioBookHistory) {
        database.historyDao().insert(audioBookHistory);
    }

    // 添加多条纪录
    public void insertAll(List<AudioBookHistory> histories) {
        database.historyDao().insertAll(histories);
    }
}
