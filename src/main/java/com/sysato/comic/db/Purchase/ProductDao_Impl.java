/*
 * Implements ProductDao over a RoomDatabase. Each write runs in a transaction that endTransaction
 * rolls back unless setTransactionSuccessful was reached, so a failing insert or delete leaves the
 * table unchanged. insert binds the entity's fields in column order to an INSERT OR REPLACE
 * statement. findById maps at most one cursor row to a ProductId and frees the cursor and the
 * pooled query in finally. deleteBefore borrows a shared prepared statement for the length of one
 * call.
 */
package com.sysato.comic.db.Purchase;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ProductDao_Impl implements ProductDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;
    private final SharedSQLiteStatement deleteBeforeAdapter;

    public ProductDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<ProductId>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, ProductId value) {
                // A null id is bound as SQL NULL instead of failing here; the table declares id
                // NOT NULL, so SQLite will not store such a row.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                stmt.bindLong(2, value.timeStamp);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `product_id`(`id`,`time_stamp`) VALUES (?,?)";
            }
        };
        new EntityDeletionOrUpdateAdapter<ProductId>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, ProductId value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `product_id` WHERE `id` = ?";
            }
        };
        new EntityDeletionOrUpdateAdapter<ProductId>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, ProductId value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                stmt.bindLong(2, value.timeStamp);
                if (value.id == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.id);
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `product_id` SET `id` = ?,`time_stamp` = ? WHERE `id` = ?";
            }
        };
        this.deleteBeforeAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM product_id WHERE time_stamp < ?";
            }
        };
    }

    @Override
    public void insert(ProductId id) {
        this.database.beginTransaction();
        try {
            // Under REPLACE, an id already present is removed and written again with the new
            // time_stamp rather than raising a conflict.
            this.insertionAdapter.insert(id);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public ProductId findById(String id) {
        ProductId productId;
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM product_id WHERE id = ?", 1);
        // A null id binds NULL, and id = NULL is never true in SQL, so the lookup finds nothing
        // and returns null.
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        Cursor _cursor = this.database.query(statement);
        try {
            // Indices are looked up by name once; a missing column throws IllegalArgumentException
            // rather than reading the wrong field.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("time_stamp");
            // id is the primary key, so at most one row can match; an empty cursor yields null.
            if (_cursor.moveToFirst()) {
                productId = new ProductId();
                productId.id = _cursor.getString(_cursorIndexOfId);
                productId.timeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            } else {
                productId = null;
            }
            return productId;
        } finally {
            _cursor.close();
            statement.release();
        }
    }

    @Override
    public void deleteBefore(long timeStamp) {
        // The shared statement is taken before the transaction opens and given back only after it
        // closes, on every exit path.
        SupportSQLiteStatement stmt = this.deleteBeforeAdapter.acquire();
        this.database.beginTransaction();
        try {
            // Strict less-than: with cutoff 1000, a row stamped 999 is removed and one stamped
            // 1000 stays.
            stmt.bindLong(1, timeStamp);
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteBeforeAdapter.release(stmt);
        }
    }
}
