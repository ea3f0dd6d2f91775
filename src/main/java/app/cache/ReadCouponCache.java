/*
 * Holds one PurchaseStamp per comic, a remaining count and an expiry, built from the server's
 * read-coupon reply. requestCoupon answers from the cache whenever an entry exists, valid or not.
 * With no access token it reports null without a network call. Otherwise it fetches, stores a
 * successful reply, then answers from the cache. isCouponValid tells a usable stamp from an empty
 * or expired one.
 */
package app.cache;

import android.util.SparseArray;

import app.buy.ui.PurchaseStamp;

import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ReadCouponResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

public class ReadCouponCache {

    private static final int MAX_COMIC_COUNT = 5;
    private static SparseArray<PurchaseStamp> couponCache = new SparseArray<>();
    private static final Object lock = new Object();

    /**
     * timeMillis is compared with the current epoch time in whole seconds, so it must hold
     * seconds; an expiry equal to now counts as expired.
     */
    public static boolean isCouponValid(PurchaseStamp coupon) {
        return coupon != null && coupon.count > 0 &&
                coupon.timeMillis > System.currentTimeMillis() / 1000;
    }

    private static PurchaseStamp getCoupon(int cartoonId) {
        synchronized (lock) {
            return couponCache.get(cartoonId);
        }
    }

    public static void clearCoupons() {
        synchronized (lock) {
            couponCache.clear();
        }
    }

    private static void storeCoupon(int cartoonId,
            ReadCouponResult result) {

        synchronized (lock) {
            if (result != null) {
                couponCache.remove(cartoonId);
                // The comic's own key is removed first, so at most five comics stay cached; keys
                // are sorted, so the smallest comic id is evicted.
                if (couponCache.size() >= MAX_COMIC_COUNT) {
                    couponCache.removeAt(0);
                }

                PurchaseStamp stamp = new PurchaseStamp();
                stamp.count = result.getTotalRemainingCount();
                stamp.timeMillis = result.getLatestExpireAt();

                couponCache.put(cartoonId, stamp);
            }
        }
    }

    /**
     * A missing entry is created without the eviction in storeCoupon, so entries added here can
     * push the cache past five.
     */
    public static void updateCoupon(int cartoonId, int count, long timeMillis) {
        PurchaseStamp coupon = getCoupon(cartoonId);
        if (coupon == null) {
            coupon = new PurchaseStamp();
            synchronized (lock) {
                couponCache.put(cartoonId, coupon);
            }
        }

        coupon.count = count;
        coupon.timeMillis = timeMillis;
    }

    public interface CouponCallback {
        void onResult(PurchaseStamp coupon);
    }

    public static void requestCoupon(final int cartoonId,
            final CouponCallback callback) {

        PurchaseStamp stamp = getCoupon(cartoonId);
        if (stamp != null) {
            if (callback != null) {
                callback.onResult(stamp);
            }
            return;
        }

        if (!UserSession.hasAccessToken()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        HttpApi.fetchReadCoupons(cartoonId, new ResultListener() {
            @Override
            public void onResult(ResponseData response) {
                // After a missing or unsuccessful reply the callback still runs with the cache's
                // value, which is null unless an entry was added in the meantime.
                if (response.data != null) {
                    ReadCouponResult result = (ReadCouponResult) response.data;
                    if (result.isSuccess()) {
                        storeCoupon(cartoonId, result);
                    }
                }

                if (callback != null) {
                    callback.onResult(getCoupon(cartoonId));
                }
            }
        });
    }
}
