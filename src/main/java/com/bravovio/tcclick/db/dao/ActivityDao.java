/*
 * Room contract for the activities table: read all rows in id order, or delete every row whose id
 * is at most a bound.
 */
package com.bravovio.tcclick.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.bravovio.tcclick.db.entity.Activity2;

import java.util.List;

@Dao
public interface ActivityDao {
    @Query("SELECT * FROM activities order by id")
    List<Activity2> getAll();

    @Query("DELETE FROM activities WHERE id <= :maxId")
    void deleteUpTo(int maxId);
}
