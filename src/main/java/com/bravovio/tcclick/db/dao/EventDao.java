/*
 * Room contract for the events table: insert one event, read all rows in id order, or delete every
 * row whose id is at most a bound.
 */
package com.bravovio.tcclick.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.bravovio.tcclick.db.entity.Event;

import java.util.List;

@Dao
public interface EventDao {
    @Insert
    void insert(Event event);

    @Query("SELECT * FROM events order by id")
    List<Event> getAll();

    @Query("DELETE FROM events WHERE id <= :maxId")
    void deleteUpTo(int maxId);
}
