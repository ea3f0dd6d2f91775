/*
 * Caches each comic's auto-subscription status and hands it to callbacks, fetching it from the
 * server when it is absent. Uncached requests queue their callback and comic id in two parallel
 * lists. Each reply stores the status, then removes and calls, in queue order, every callback
 * queued for that comic. A failed reply or one with no status reports 0 and caches nothing, so the
 * next request fetches again.
 */
package app.cache;

import android.util.SparseIntArray;

import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.buy.SubscribeStatusResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import java.util.ArrayList;
import java.util.List;

public class SubscribeStatusCache {

    /**
     * getStatus uses this as its default, so a stored status of -2 would read as not cached.
     */
    private static final int PENDING = -2; // status not cached yet

    private static SparseIntArray statusCache = new SparseIntArray();
    private static final Object lock = new Object();

    public interface SubscribeCallback {
        void onResult(int status);
    }

    /**
     * Shared by all comic ids; a response drains only the callbacks queued for its comic id.
     */
    static List<SubscribeCallback> pending = new ArrayList<>();

    // Comic id of each entry in pending, at the same index.
    private static final List<Integer> pendingIds = new ArrayList<>();

    /**
     * Every uncached request sends its own fetch: with two in flight, the first reply calls both
     * callbacks and the second calls only those queued since.
     */
    public static void requestSubscribeStatus(final int comicId,
            SubscribeCallback callback) {

        int s = getStatus(comicId);
        if (s == PENDING) {
            synchronized (lock) {
                pending.add(callback);
                pendingIds.add(comicId);
            }

            HttpApi.fetchSubscribeStatus(comicId, new ResultListener() {
                @Override
                public void onResult(ResponseData data) {
                    if (data.data != null) {
                        SubscribeStatusResult result = (SubscribeStatusResult) data.data;
                        if (result.isSuccess()) {
                            if (result.subscribeStatus != null) {
                                putStatus(comicId,
                                        result.subscribeStatus.autoSubscriptionStatus);
                            }
                        }
                    }

                    int status = getStatus(comicId);
                    if (status == PENDING) {
                        status = 0;
                    }

                    synchronized (lock) {
                        List<SubscribeCallback> ready = new ArrayList<>();
                        // Walking backwards keeps the remaining indexes valid while removing, and
                        // inserting at the front restores queue order; the stored Integer is
                        // unboxed against the int id, so ids compare by value.
                        for (int i = pending.size() - 1; i >= 0; i--) {
                            if (pendingIds.get(i) == comicId) {
                                ready.add(0, pending.remove(i));
                                pendingIds.remove(i);
                            }
                        }
                        // Callbacks run while the lock is still held.
                        for (SubscribeCallback callback : ready) {
                            if (callback != null) {
                                callback.onResult(status);
                            }
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(s);
            }
        }
    }

    public static int getStatus(int comicId) {
        synchronized (lock) {
            return statusCache.get(comicId, PENDING);
        }
    }

    /**
     * Only cached statuses are cleared; queued callbacks stay until their replies arrive.
     */
    public static void clearStatuses() {
        synchronized (lock) {
            statusCache.clear();
        }
    }

    public static void putStatus(int comicId, int status) {
        synchronized (lock) {
            statusCache.put(comicId, status);
        }
    }
}
