/*
 * Holds app-wide static caches: app and API configuration, a read-coupon stamp per comic and at
 * most four comic detail results. Only the detail map goes through the lock. The other fields are
 * plain static reads and writes.
 */
package com.sysato.comic.logics;

import android.util.SparseArray;

import app.buy.ui.PurchaseStamp;

import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.models.ApiConfiguration;
import com.sysato.comic.models.AppConfigResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.ReadCouponResult;

public class AppDataCache {

    static {
        ComicLog.tagFor(AppDataCache.class);
    }

    /**
     * clearCache, getComicDetail and cacheComicDetail go through this lock for comicDetailCache.
     */
    private static final Object lock = new Object();
    private static AppConfigResult.AppConfig appConfig = null;
    private static ApiConfiguration apiConfiguration = null;

    private static SparseArray<PurchaseStamp> readCouponCache = new SparseArray<>();

    public static ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public static void setApiConfiguration(ApiConfiguration apiConfiguration) {
        AppDataCache.apiConfiguration = apiConfiguration;
    }

    public static AppConfigResult.AppConfig getAppConfig() {
        return appConfig;
    }

    public static void setAppConfig(AppConfigResult.AppConfig appConfig) {
        AppDataCache.appConfig = appConfig;
    }

    /**
     * Keyed by comic id. SparseArray keeps its keys in ascending order, and that order decides
     * which entry cacheComicDetail evicts.
     */
    private static SparseArray<ComicDetailResult> comicDetailCache = new SparseArray<>();

    public static void clearCache() {
        synchronized (lock) {
            comicDetailCache.clear();
        }
        // The API configuration is left in place. Only the app configuration, the coupon stamps
        // and the details are reset.
        appConfig = null;
        readCouponCache.clear();
    }

    /**
     * Goes through getComicDetail, so an expired entry is dropped here too and counts as absent.
     */
    public static boolean hasComicDetail(int comicId) {
        final ComicDetailResult comicDetailResult = getComicDetail(comicId);
        return comicDetailResult != null && comicDetailResult.detail != null;
    }

    public static ComicDetailResult getComicDetail(final int comicId) {
        synchronized (lock) {
            ComicDetailResult result = comicDetailCache.get(comicId, null);
            if (result != null) {
                final long now = System.currentTimeMillis();
                final long timeStamp = now / 1000;
                // Ages are compared in seconds. An entry stamped 1000 is returned at second 4599
                // (3599 elapsed). At second 4600 it is removed and null is returned.
                if (timeStamp - result.timestamp < 3600) {
                    return result;
                }
                comicDetailCache.remove(comicId);
            }
            return null;
        }
    }

    public static void cacheReadCoupon(int comicId, final ReadCouponResult result) {
        // A null result leaves any earlier stamp for this comic in place. A non-null one replaces
        // it.
        if (result != null) {
            final PurchaseStamp purchaseStamp = new PurchaseStamp();
            purchaseStamp.count = result.getTotalRemainingCount();
            purchaseStamp.timeMillis = result.getLatestExpireAt();
            readCouponCache.put(comicId, purchaseStamp);
        }
    }

    public static void cacheComicDetail(ComicDetailResult comicDetailResult) {
        synchronized (lock) {
            if (comicDetailResult != null && comicDetailResult.detail != null) {

                // Removing the same id first means refreshing an already cached comic never causes
                // an eviction.
                comicDetailCache.remove(comicDetailResult.detail.comicId);
                // With four entries, one is removed and the put makes four again. removeAt(0)
                // drops the lowest comic id, not the oldest: ids 5, 9, 12 and 20 plus 7 leave 7,
                // 9, 12 and 20.
                if (comicDetailCache.size() > 3) {
                    comicDetailCache.removeAt(0);
                }
                comicDetailCache.put(comicDetailResult.detail.comicId, comicDetailResult);
            }
        }
    }
}
