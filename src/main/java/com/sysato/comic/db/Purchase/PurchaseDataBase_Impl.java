/*
 * Supplies the concrete Room machinery behind PurchaseDataBase. createOpenHelper wraps a
 * RoomOpenHelper, whose delegate creates, drops and checks the product_id table, inside the SQLite
 * open helper built by the configuration's factory, so schema work happens when the file is
 * opened. onOpen stores the opened database and starts invalidation tracking for product_id before
 * forwarding to registered callbacks. productDao hands out one lazily built ProductDao_Impl shared
 * by all callers, and clearAllTables empties product_id inside a transaction.
 */
package com.sysato.comic.db.Purchase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class PurchaseDataBase_Impl extends PurchaseDataBase {
    /**
     * volatile lets the unlocked check in productDao see a fully published instance from another
     * thread; the second check under the lock stops two racing threads from each building a DAO.
     */
    private volatile ProductDao productDaoInstance;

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
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "product_id");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's version 1 must agree with the version declared on PurchaseDataBase.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // This layout must match ProductId exactly: id TEXT primary key and time_stamp
                // INTEGER, both NOT NULL. The check in validateMigration() compares the table on disk against it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `product_id` (`id` TEXT NOT NULL, `time_stamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Room's bookkeeping table holds one row whose identity_hash is compared with the
                // expected hash passed to RoomOpenHelper when an existing file is opened.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5d31df26d220e2ccfe23da5bee938d40\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `product_id`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null-checked because it may be unset; each registered callback
                // then sees the newly created database in list order.
                if (PurchaseDataBase_Impl.this.mCallbacks != null) {
                    int size = PurchaseDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PurchaseDataBase_Impl.this.mCallbacks.get(i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored first so the tracker setup and the callbacks that follow
                // run against this open database.
                PurchaseDataBase_Impl.this.mDatabase = _db;
                PurchaseDataBase_Impl.this.internalInitInvalidationTracker(_db);
                if (PurchaseDataBase_Impl.this.mCallbacks != null) {
                    int size = PurchaseDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PurchaseDataBase_Impl.this.mCallbacks.get(i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsProductId = new HashMap<>(2);
                // Expected shape: id is TEXT, NOT NULL and the first primary-key column;
                // time_stamp is INTEGER, NOT NULL and outside the key (position 0).
                _columnsProductId.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsProductId.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysProductId = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesProductId = new HashSet<>(0);
                TableInfo _infoProductId = new TableInfo("product_id", _columnsProductId, _foreignKeysProductId, _indicesProductId);
                // Reads the table as it exists on disk; any difference in columns, keys or indices
                // from the expected TableInfo stops the open, with both descriptions in the
                // message.
                TableInfo _existingProductId = TableInfo.read(_db, "product_id");
                if (!_infoProductId.equals(_existingProductId)) {
                    throw new IllegalStateException("Migration didn't properly handle product_id(com.sysato.comic.db.Purchase.ProductId).\n Expected:\n" + _infoProductId + "\n Found:\n" + _existingProductId);
                }
            }
        }, "5d31df26d220e2ccfe23da5bee938d40", "b4fa0c9e11487a507e89d8348d5cb996");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Removes every row but keeps the table and its schema, so the stored identity hash
            // stays valid.
            _db.execSQL("DELETE FROM `product_id`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }
}
