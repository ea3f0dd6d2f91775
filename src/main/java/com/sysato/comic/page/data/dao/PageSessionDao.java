/*
 * Declares access to the PageSession table: insert a session, read all sessions, or read the one
 * with the highest session_id.
 */
package com.sysato.comic.page.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.sysato.comic.page.data.entity.PageSession;

import java.util.List;

@Dao
public interface PageSessionDao {
    @Insert
    void insert(PageSession session);

    @Query("SELECT * FROM pagesession")
    List<PageSession> getAll();

    @Query("SELECT * FROM pagesession order by session_id desc limit 1")
    PageSession getLatest();
}
