/*
 * Process-wide gateway to the purchase history: a lazily created singleton opens
 * purchase_history.db through Room, and callers record, check or purge product ids through its
 * DAO. Timestamps are stored in seconds, so deleteBefore expects a cutoff in seconds as well.
 */
package com.sysato.comic.db.Purchase;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.context.SdkApplication;

public class PurchaseHistoryManager {

    private static volatile PurchaseHistoryManager instance;

    private PurchaseDataBase database;

    private PurchaseHistoryManager(Context context) {
        RoomDatabase.Builder builder =
                Room.databaseBuilder(context, PurchaseDataBase.class, "purchase_history.db");
        // Lets the synchronous DAO calls below run on the main thread; Room rejects such calls
        // otherwise.
        builder.allowMainThreadQueries();
        database = (PurchaseDataBase) builder.build();
    }

    public static PurchaseHistoryManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseHistoryManager.class) {
                if (instance == null) {
                    instance = new PurchaseHistoryManager(SdkApplication.getInstance());
                }
            }
        }
        return instance;
    }

    public boolean isPurchased(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return false;
        }
        ProductId pro = database.productDao().findById(productId);
        return pro != null && productId.equals(pro.id);
    }

    public void deleteBefore(long time){
        database.productDao().deleteBefore(time);
    }

    public void savePurchase(String productId) {
        ProductId pro = new ProductId();
        pro.id = productId;
        // Milliseconds are cut down to whole seconds, for example 12,345 ms becomes 12.
        pro.timeStamp = System.currentTimeMillis() / 1000;
        database.productDao().insert(pro);
    }
}
