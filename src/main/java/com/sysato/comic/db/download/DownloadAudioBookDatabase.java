/*
 * Room database declaration at schema version 1 with a single table for DownloadAudioBookInfo,
 * exposing its DAO.
 */
package com.sysato.comic.db.download;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {DownloadAudioBookInfo.class}, version = 1, exportSchema = false)
public abstract class DownloadAudioBookDatabase extends RoomDatabase {

    abstract DownloadAudioBookDao getDownloadDao();

}
