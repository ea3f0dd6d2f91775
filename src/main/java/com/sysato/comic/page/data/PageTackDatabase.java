/*
 * Declares the Room database for the PageRecord and PageSession tables and hands out one shared
 * instance, whose DAOs are reached via recordDao and sessionDao. The builder allows queries on the
 * main thread.
 */
package com.sysato.comic.page.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sysato.comic.page.data.dao.PageRecordDao;
import com.sysato.comic.page.data.dao.PageSessionDao;
import com.sysato.comic.page.data.entity.PageRecord;
import com.sysato.comic.page.data.entity.PageSession;

@Database(
        entities = {
                PageRecord.class,
                PageSession.class
        },
        version = 1,
        exportSchema = false // schemas will be not exported
)
public abstract class PageTackDatabase extends RoomDatabase {
    public abstract PageRecordDao recordDao();
    public abstract PageSessionDao sessionDao();

    private static PageTackDatabase instance;

    // Synchronized so two threads cannot each build a database; the context of the first caller is
    // the one the database keeps.
    public synchronized static PageTackDatabase getInstance(Context context){
        if (instance == null) {
            instance = Room.databaseBuilder(context, PageTackDatabase.class, "pagetrack.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
