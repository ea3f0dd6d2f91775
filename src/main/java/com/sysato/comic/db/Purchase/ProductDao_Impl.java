package com.sysato.comic.db.Purchase;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.f_2;
import androidx.room.i;
import androidx.room.j;

public final class ProductDao_Impl implements ProductDao {
    private final f_2 database;
    private final c_2 insertionAdapter;
    private final j deleteBeforeAdapter;

    public ProductDao_Impl(f_2 database) {
        this.database = database;
        // id is bound to parameter 1 and time_stamp to parameter 2, matching the column order in
        // the INSERT text. Changing one means changing the other.
        this.insertionAdapter = new c_2<ProductId>(database) {
            @Override
            public void g(b.s.a.f_2 stmt, ProductId value) {
                // A null id is bound as SQL NULL. The id column is NOT NULL, so such a row is
                // rejected.
                if (value.id == null) {
                    stmt.u(1);
                } else {
                    stmt.f(1, value.id);
                }
                stmt.m(2, value.timeStamp);
            }

            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `product_id`(`id`,`time_stamp`) VALUES (?,?)";
            }
        };
        new b_2<ProductId>(database) {
            @Override
            public void g(b.s.a.f_2 stmt, ProductId value) {
                if (value.id == null) {
                    stmt.u(1);
                } else {
                    stmt.f(1, value.id);
                }
            }

            @Override
            public String d() {
                return "DELETE FROM `product_id` WHERE `id` = ?";
            }
        };
        new b_2<ProductId>(database) {
            @Override
            public void g(b.s.a.f_2 stmt, ProductId value) {
                if (value.id == null) {
                    stmt.u(1);
                } else {
                    stmt.f(1, value.id);
                }
                stmt.m(2, value.timeStamp);
                if (value.id == null) {
                    stmt.u(3);
                } else {
                    stmt.f(3, value.id);
                }
            }

            @Override
            public String d() {
                return "UPDATE OR ABORT `product_id` SET `id` = ?,`time_stamp` = ? WHERE `id` = ?";
            }
        };
        this.deleteBeforeAdapter = new j(database) {
            @Override
            public String d() {
                return "DELETE FROM product_id WHERE time_stamp < ?";
            }
        };
    }

    @Override
    public void insert(ProductId id) {
        // The finally block runs whether or not the insert throws. The call after the insert is
        // skipped when it throws.
        this.database.b();
        try {
            this.insertionAdapter.i(id);
            this.database.r();
        } finally {
            this.database.f();
        }
    }

    @Override
    public ProductId findById(String id) {
        ProductId productId;
        i statement = i.j("SELECT * FROM product_id WHERE id = ?", 1);
        // A null id is bound as NULL. id = NULL is never true in SQL, so the query then returns no
        // row and the method returns null.
        if (id == null) {
            statement.u(1);
        } else {
            statement.f(1, id);
        }
        Cursor _cursor = this.database.p(statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("time_stamp");
            // Only the first row is read; id is the primary key, so at most one row can match.
            if (_cursor.moveToFirst()) {
                productId = new ProductId();
                productId.id = _cursor.getString(_cursorIndexOfId);
                productId.timeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            } else {
                productId = null;
            }
            return productId;
        } finally {
            // The cursor and the statement are released even if reading a column throws.
            _cursor.close();
            statement.release();
        }
    }

    @Override
    public void deleteBefore(long timeStamp) {
        // The compiled statement is taken from the adapter here and handed back in finally, even
        // if execution fails.
        b.s.a.f_2 stmt = this.deleteBeforeAdapter.a();
        this.database.b();
        try {
            stmt.m(1, timeStamp);
            stmt.g();
            this.database.r();
        } finally {
            this.database.f();
            this.deleteBeforeAdapter.f(stmt);
        }
    }
}
