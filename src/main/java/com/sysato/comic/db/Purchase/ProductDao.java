/*
 * Room access methods for the product_id table: store a purchase record, fetch one by its id, and
 * purge records older than a cutoff.
 */
package com.sysato.comic.db.Purchase;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface ProductDao {

    // 1: 冲突时替换
    @Insert(onConflict = 1)
    void insert(ProductId id);

    @Query("SELECT * FROM product_id WHERE id = :id")
    ProductId findById(String id);

    @Query("DELETE FROM product_id WHERE time_stamp < :timeStamp")
    void deleteBefore(long timeStamp);
}
