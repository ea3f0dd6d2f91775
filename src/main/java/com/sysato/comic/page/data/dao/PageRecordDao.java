package com.sysato.comic.page.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.sysato.comic.page.data.entity.PageRecord;

import java.util.List;

@Dao
public interface PageRecordDao {
    /**
     * A recordId of 0 lets SQLite assign the id. A nonzero id that already exists aborts the
     * insert.
     */
    @Insert
    void insert(PageRecord record);


    @Query("SELECT * FROM pagerecord WHERE session_id LIKE :sessionId")
    List<PageRecord> findBySessionId(int sessionId);

    /**
     * Deletes the records whose session id is not greater than maxSessionId.
     * @param maxSessionId
     */
    @Query("DELETE FROM pagerecord WHERE session_id <= :maxSessionId")
    void deleteUpTo(int maxSessionId);

}
