/*
 * Room DAO over the download_audio_book_chapter table: it lists every row, inserts one row
 * (replacing any row with the same primary key), fetches one row by episode_id, and deletes the
 * rows that match both a book id and an episode id.
 */
package com.sysato.comic.db.download;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DownloadAudioBookDao {
    /**
     * 获得所有的下载记录
     */
    @Query("SELECT * FROM download_audio_book_chapter")
    List<DownloadAudioBookInfo> getAll();

    /**
     * 插入下载信息
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DownloadAudioBookInfo chapter);

    /**
     * 根据episode id获取下载信息
     */
    @Query("SELECT * FROM download_audio_book_chapter WHERE episode_id = :id")
    DownloadAudioBookInfo getByEpisodeId(int id);

    /**
     * 根据book id和episode id删除下载记录
     */
    @Query("DELETE FROM download_audio_book_chapter WHERE audio_book_id = :audioBookId AND episode_id = :episodeId")
    void deleteByBookAndEpisode(int audioBookId, int episodeId);
}
