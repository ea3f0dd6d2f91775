package com.sysato.comic.db.Purchase;

import androidx.room.h;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database for PurchaseDataBase. It builds the product_id schema, checks it on open and
 * hands out a single ProductDao.
 */
public final class PurchaseDataBase_Impl extends PurchaseDataBase {
    private volatile ProductDao productDaoInstance;

    /**
     * Double-checked lazy creation. The volatile field lets the unlocked fast path see a fully
     * built DAO, and the lock makes sure only one instance is ever created.
     */
    @Override
    ProductDao productDao() {
        ProductDao productDao;
        if (this.productDaoInstance != null) {
            return this.productDaoInstance;
        }
        synchronized (this) {
            if (this.productDaoInstance == null) {
                this.productDaoInstance = new ProductDao_Impl(this);
            }
            productDao = this.productDaoInstance;
        }
        return productDao;
    }

    @Override
    protected androidx.room.d_2 d() {
        return new androidx.room.d_2(this, "product_id");
    }

    @Override
    protected b.s.a.c_2 e(androidx.room.a_2 configuration) {
        // The hash written into room_master_table below is the same string passed as the first
        // hash after this callback. Both have to change together with the table definition.
        h openHelper = new h(configuration, new h.a_2(1) {
            @Override
            public void a(b.s.a.b_2 _db) {
                // This layout must match ProductId exactly: id TEXT primary key and time_stamp
                // INTEGER, both NOT NULL. The check in e() compares the table on disk against it.
                _db.e("CREATE TABLE IF NOT EXISTS `product_id` (`id` TEXT NOT NULL, `time_stamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.e("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.e("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5d31df26d220e2ccfe23da5bee938d40\")");
            }

            @Override
            public void b(b.s.a.b_2 _db) {
                // Dropping the table discards every stored purchase record.
                _db.e("DROP TABLE IF EXISTS `product_id`");
            }

            @Override
            protected void c(b.s.a.b_2 _db) {
                if (PurchaseDataBase_Impl.this.g != null) {
                    int size = PurchaseDataBase_Impl.this.g.size();
                    for (int i = 0; i < size; i++) {
                        PurchaseDataBase_Impl.this.g.get(i).a(_db);
                    }
                }
            }

            @Override
            public void d(b.s.a.b_2 _db) {
                // The opened database is stored before the registered callbacks are invoked with
                // it.
                PurchaseDataBase_Impl.this.a = _db;
                PurchaseDataBase_Impl.this.m(_db);
                if (PurchaseDataBase_Impl.this.g != null) {
                    int size = PurchaseDataBase_Impl.this.g.size();
                    for (int i = 0; i < size; i++) {
                        PurchaseDataBase_Impl.this.g.get(i).b(_db);
                    }
                }
            }

            @Override
            protected void e(b.s.a.b_2 _db) {
                // Expected columns: id has primary-key position 1 and time_stamp has 0, meaning it
                // is not part of the key. Any difference from the table on disk throws
                // IllegalStateException with both descriptions.
                HashMap<String, androidx.room.l.a_2.a_3> _columnsProductId = new HashMap<>(2);
                _columnsProductId.put("id", new androidx.room.l.a_2.a_3("id", "TEXT", true, 1));
                _columnsProductId.put("time_stamp", new androidx.room.l.a_2.a_3("time_stamp", "INTEGER", true, 0));
                HashSet<androidx.room.l.a_2.b_2> _foreignKeysProductId = new HashSet<>(0);
                HashSet<androidx.room.l.a_2.d_2> _indicesProductId = new HashSet<>(0);
                androidx.room.l.a_2 _infoProductId = new androidx.room.l.a_2("product_id", _columnsProductId, _foreignKeysProductId, _indicesProductId);
                androidx.room.l.a_2 _existingProductId = androidx.room.l.a_2.a(_db, "product_id");
                if (!_infoProductId.equals(_existingProductId)) {
                    throw new IllegalStateException("Migration didn't properly handle product_id(com.sysato.comic.db.Purchase.ProductId).\n Expected:\n" + _infoProductId + "\n Found:\n" + _existingProductId);
                }
            }
        }, "5d31df26d220e2ccfe23da5bee938d40", "b4fa0c9e11487a507e89d8348d5cb996");
        b.s.a.c_2.b_2.a_2 builder = b.s.a.c_2.b_2.a(configuration.b);
        builder.c(configuration.c);
        builder.b(openHelper);
        return configuration.a.a(builder.a());
    }
}
