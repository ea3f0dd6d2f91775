/*
 * Room entity for one product_id row: a product id as primary key and the moment its purchase was
 * recorded.
 */
package com.sysato.comic.db.Purchase;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "product_id")
public class ProductId {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    public String id = "unknown";

    @ColumnInfo(name = "time_stamp")
    public long   timeStamp;
}
