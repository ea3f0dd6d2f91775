/*
 * Room database definition with product_id as its single table at version 1; productDao exposes
 * access to it.
 */
package com.sysato.comic.db.Purchase;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {
        ProductId.class,
}, version = 1, exportSchema = false)
public abstract class PurchaseDataBase extends RoomDatabase {
    abstract ProductDao productDao();
}
