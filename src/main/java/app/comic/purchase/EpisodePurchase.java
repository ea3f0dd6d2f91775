/*
 * Decides how a comic episode gets opened, and if it is not readable yet, runs one of several
 * server-side unlock requests: credit with a type code, a list of pack ids, a coin request, or a
 * read coupon. A static map of ViewCallback objects keyed by comic id, guarded by one lock, is
 * read at the start of every request; onReset is called before the HTTP call and onClose when its
 * result arrives. Without a click event, openEpisodeWithAction tries a read coupon first
 * (PurchaseCheckListener), then the subscription status (AutoBuyCheckListener), then fetchBuyInfo.
 * Once the caches answer, that path ends in onShowContent or onBuyEpisodeInfo. Click events go
 * through dispatchByAction, which reports to a BuyCallback instead.
 */
package app.comic.purchase;

import android.util.SparseArray;

import androidx.core.util.Preconditions;

import com.book.fiction.R;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserReadCouponResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.bravovio.web.RequestResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.buy.ui.PayClickEvent;
import app.buy.ui.PurchaseStamp;
import app.cache.EpisodeCache;
import app.cache.ReadCouponCache;
import app.cache.ReadCouponCache.CouponCallback;
import app.cache.SubscribeStatusCache;
import app.cache.SubscribeStatusCache.SubscribeCallback;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeInfoEvent;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.event.ShowContentResult;
import app.buy.listener.BuyCallback;
import app.buy.listener.ShowContentListener;
import app.buy.listener.ViewCallback;
import app.context.SdkApplication;

public class EpisodePurchase {

    // Views registered per comic id, notified before and after each request
    private static SparseArray<ViewCallback> pendingLoaders = new SparseArray<>();

    /**
     * Guards only reads and writes of pendingLoaders; loader callbacks and HTTP calls run outside
     * it, so a loader can be replaced or removed while a request that captured it is still in
     * flight.
     */
    private static final Object lock = new Object();

    /**
     * Sends collectCartoon with a fixed first argument of 4 and the comic id only; the episode id
     * and index are not sent and are only copied into the result objects. A successful response
     * marks the whole comic as purchased through markPurchased(comicId), not a single episode.
     * Every failure, whether the server refused or no data came back, reports the
     * detail_money_empty string and ignores the server message.
     */
    private static void buyWithCoin(
            final int comicId,
            final int id,
            final int index,
            final int action,
            final BuyCallback listener
    ) {
        // The loader is looked up once and captured by the callback, so the same instance gets
        // onReset now and onClose later even if putLoader or removeLoader changes the map in
        // between.
        final ViewCallback loader = getLoader(comicId);
        if (loader != null) {
            loader.onReset();
        }
        HttpApi.collectCartoon(4, comicId, new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                // onClose runs before the result is inspected, so the view is closed on success,
                // refusal and empty responses alike.
                if (loader != null) {
                    loader.onClose();
                }
                if (responseData.data != null) {
                    // The response data must be a PostResult; any other type would throw
                    // ClassCastException inside this callback.
                    RequestResult back = (PostResult) responseData.data;
                    if (back.isSuccess()) {
                        EpisodeCache.markPurchased(comicId);
                        if (listener != null) {
                            BuyEpisodeSuccess result = BuyEpisodeSuccess.create(
                                    action,
                                    id,
                                    index,
                                    back.message
                            );
                            listener.onBuySuccess(result);
                        }
                    } else {
                        if (listener != null) {
                            String message = SdkApplication.getInstance().getString(R.string.detail_money_empty);
                            BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                    action,
                                    id,
                                    index,
                                    message
                            );
                            listener.onBuyFailed(result);
                        }
                    }
                } else {
                    // Null data means the request produced no parsed body, and it is reported the
                    // same way as a refusal.
                    if (listener != null) {
                        String message = SdkApplication.getInstance().getString(R.string.detail_money_empty);
                        BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                action,
                                id,
                                index,
                                message
                        );
                        listener.onBuyFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Joins the pack ids into one comma-terminated string and sends it with
     * postEpisodeReactionText and a fixed first argument of 5; for example {12, 15} becomes
     * "12,15,", and a null or empty array sends "". Unlike buyWithCoin, a server refusal passes
     * the server message to the listener, and only a missing response falls back to
     * detail_money_empty.
     */
    private static void buyWithPackIds(
            final int comicId,
            final int id,
            final int index,
            final int[] packIds,
            final int action,
            final BuyCallback listener
    ) {
        StringBuilder buffer = new StringBuilder();
        // The trailing comma after the last id is kept on purpose by this loop; nothing here
        // strips it.
        if (packIds != null && packIds.length > 0) {
            for (int packId : packIds) {
                buffer.append(packId);
                buffer.append(",");
            }
        }
        final ViewCallback loader = getLoader(comicId);
        if (loader != null) {
            loader.onReset();
        }
        HttpApi.postEpisodeReactionText(
                5,
                comicId,
                buffer.toString(),
                new ResultListener() {
                    @Override
                    public void onResult(ResponseData responseData) {
                        if (loader != null) {
                            loader.onClose();
                        }
                        if (responseData.data != null) {
                            RequestResult back = (PostResult) responseData.data;
                            if (back.isSuccess()) {
                                // With a null or empty pack list the cache is left untouched, but
                                // the listener is still told the purchase succeeded.
                                if (packIds != null && packIds.length > 0) {
                                    EpisodeCache.markPurchased(
                                            comicId,
                                            packIds
                                    );
                                }
                                if (listener != null) {
                                    BuyEpisodeSuccess result = BuyEpisodeSuccess.create(
                                            action,
                                            id,
                                            index,
                                            back.message
                                    );
                                    listener.onBuySuccess(result);
                                }
                            } else {
                                if (listener != null) {
                                    BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                            action,
                                            id,
                                            index,
                                            back.message
                                    );
                                    listener.onBuyFailed(result);
                                }
                            }
                        } else {
                            if (listener != null) {
                                String message = SdkApplication.getInstance().getString(R.string.detail_money_empty);
                                BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                        action,
                                        id,
                                        index,
                                        message
                                );
                                listener.onBuyFailed(result);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Posts postEpisodeReaction with the caller's type code, the comic id and the episode id.
     * Callers here use 1 or 2 (chosen from feeType), 3, 6, and 2 for automatic buying. On success
     * only this episode is marked purchased. Success and refusal both carry the server message;
     * detail_money_empty is used only when no data came back.
     */
    static void buyWithCredit(
            final int type,
            final int comicId,
            final int id,
            final int index,
            final int action,
            final BuyCallback listener
    ) {
        final ViewCallback loader = getLoader(comicId);
        if (loader != null) {
            loader.onReset();
        }
        HttpApi.postEpisodeReaction(type, comicId, id, new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                if (loader != null) {
                    loader.onClose();
                }
                if (responseData.data != null) {
                    // As in the other POST paths, the data has to be a PostResult or the cast
                    // throws.
                    RequestResult data = (PostResult) responseData.data;
                    if (data.isSuccess()) {
                        EpisodeCache.markPurchased(comicId, id);
                        if (listener != null) {
                            BuyEpisodeSuccess result = BuyEpisodeSuccess.create(
                                    action,
                                    id,
                                    index,
                                    data.message
                            );
                            listener.onBuySuccess(result);
                        }
                    } else {
                        if (listener != null) {
                            BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                    action,
                                    id,
                                    index,
                                    data.message
                            );
                            listener.onBuyFailed(result);
                        }
                    }
                } else {
                    if (listener != null) {
                        String message = SdkApplication.getInstance().getString(R.string.detail_money_empty);
                        BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                action,
                                id,
                                index,
                                message
                        );
                        listener.onBuyFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Sends only the episode id to fetchUserReadCoupon; the comic id is used just for the loader
     * lookup and the cache updates. A response can succeed at the server level and still fail the
     * purchase when isUnlocked is false. In that case the server message goes to onBuyFailed.
     */
    static void buyWithReadCoupon(
            final int comicId,
            final int id,
            final int index,
            final int action,
            final BuyCallback listener
    ) {
        final ViewCallback loader = getLoader(comicId);
        if (loader != null) {
            loader.onReset();
        }
        HttpApi.fetchUserReadCoupon(id, new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                if (loader != null) {
                    loader.onClose();
                }
                if (responseData.data != null) {
                    UserReadCouponResult data = (UserReadCouponResult) responseData.data;
                    if (data.isSuccess()) {
                        // Only an unlocked episode is marked purchased; a successful response
                        // without unlock is reported as a failure.
                        if (data.isUnlocked()) {
                            EpisodeCache.markPurchased(comicId, id);
                            if (listener != null) {
                                BuyEpisodeSuccess result = BuyEpisodeSuccess.create(
                                        action,
                                        id,
                                        index,
                                        data.message
                                );
                                listener.onBuySuccess(result);
                            }
                        } else {
                            if (listener != null) {
                                BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                        action,
                                        id,
                                        index,
                                        data.message
                                );
                                listener.onBuyFailed(result);
                            }
                        }
                        // Runs for both unlocked and not-unlocked successful responses, after the
                        // listener has been called, so code inside onBuySuccess or onBuyFailed
                        // that reads ReadCouponCache sees values not yet updated by this response.
                        // A server-level failure or a null response leaves the coupon cache
                        // unchanged.
                        ReadCouponCache.updateCoupon(
                                comicId,
                                data.readCouponCount,
                                data.lastExpireTime
                        );
                    } else {
                        if (listener != null) {
                            BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                    action,
                                    id,
                                    index,
                                    data.message
                            );
                            listener.onBuyFailed(result);
                        }
                    }
                } else {
                    if (listener != null) {
                        String message = SdkApplication.getInstance().getString(R.string.detail_money_empty);
                        BuyEpisodeFailed result = BuyEpisodeFailed.create(
                                action,
                                id,
                                index,
                                message
                        );
                        listener.onBuyFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Starts the subscription stage of the automatic flow: the status for the comic is requested
     * from SubscribeStatusCache, and AutoBuyCheckListener.onResult picks auto-buy or fetchBuyInfo
     * from it. Whether that callback runs before this method returns depends on the cache.
     */
    public static void loadEpisode(
            int comicId,
            ComicDetailEpisodesResult.ComicEpisode episode,
            ShowContentListener listener
    ) {
        SubscribeCallback wrapper = new AutoBuyCheckListener(
                comicId,
                episode,
                listener
        );
        SubscribeStatusCache.requestSubscribeStatus(comicId, wrapper);
    }

    public static void openEpisode(
            int comicId,
            ComicDetailEpisodesResult.ComicEpisode episode,
            ShowContentListener listener
    ) {
        // No event and no BuyCallback, so the episode is either shown at once as readable or sent
        // into the coupon check.
        openEpisodeWithAction(comicId, episode, listener, null, null);
    }

    /**
     * The order matters: readability is checked first, so a readable episode is shown with code 0
     * even when a click event is passed, and the event is handled only for a locked episode.
     * Without an event, the locked episode goes through the automatic coupon and subscription
     * checks.
     */
    public static void openEpisodeWithAction(
            int comicId,
            ComicDetailEpisodesResult.ComicEpisode episode,
            ShowContentListener listener,
            PayClickEvent event,
            BuyCallback buyListener
    ) {
        // Throws NullPointerException for a null episode before anything else runs;
        // openEpisodeByIdWithAction depends on this when its cache lookup finds nothing.
        Preconditions.checkNotNull(episode);
        if (EpisodeCache.isReadable(episode)) {
            if (listener != null) {
                String message = SdkApplication.getInstance().getString(R.string.episode_is_free);
                // Code 0 marks an already readable episode; the coupon and auto-buy paths use 1
                // and 2.
                ShowContentResult result = ShowContentResult.create(
                        0,
                        episode.id,
                        message
                );
                listener.onShowContent(result);
            }
        } else if(event != null){
            dispatchByAction(comicId, episode, event, buyListener);
        } else {
            checkUnlockState(comicId, episode, listener);
        }
    }

    public static void openEpisodeById(
            int comicId,
            int id,
            ShowContentListener listener
    ) {
        openEpisodeByIdWithAction(comicId, id, listener,null,null);
    }

    public static void openEpisodeByIdWithAction(
            int comicId,
            int id,
            ShowContentListener listener,
            PayClickEvent event,
            BuyCallback buyListener
    ) {
        // The lookup result goes straight into openEpisodeWithAction, whose precondition throws if
        // it is null.
        ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeById(comicId, id);
        openEpisodeWithAction(comicId, episode, listener,event,buyListener);
    }

    /**
     * Public entry that skips the readability check and goes straight to the read-coupon cache.
     * PurchaseCheckListener then continues the flow with the same episode and listener.
     */
    public static void checkUnlockState(
            int comicId,
            ComicDetailEpisodesResult.ComicEpisode episode,
            ShowContentListener listener
    ) {
        CouponCallback listenerWrapper = new PurchaseCheckListener(
                comicId,
                episode,
                listener
        );
        ReadCouponCache.requestCoupon(comicId, listenerWrapper);
    }

    /**
     * Maps a click event type to a purchase request or to a callback on the BuyCallback. The event
     * type is passed on as the action, so success and failure results can be matched to the click.
     * A null event does nothing, and a type not listed in the switch, such as 4, returns without
     * any callback. Episode must be non-null for every handled type, and type 1 also needs
     * episode.feeInfo.
     */
    public static void dispatchByAction(int comicId,ComicDetailEpisodesResult.ComicEpisode episode, PayClickEvent event, BuyCallback listener){
        if(event != null){
            // Without a session the click is handed back to the caller
            if (!UserSession.hasAccessToken()) {
                if (listener != null) {
                    listener.onBuyClick(event, episode);
                }
                return;
            }
            switch (event.type){
                case 1:
                    // The credit type comes from the fee type: feeType 1 sends 2, and any other
                    // value, for example 0, sends 1.
                    buyWithCredit(
                            episode.feeInfo.feeType == 1 ? 2 : 1,
                            comicId,
                            episode.id,
                            episode.index,
                            event.type,
                            listener
                    );
                    break;
                case 2:
                    if(listener != null){
                        // Only vipType 1 is kept; any other value, such as 0 or 3, becomes 2.
                        // Types 2, 7, 8 and 10 all use this same mapping.
                        int vipType = event.vipType == 1 ? 1 : 2;
                        listener.onPositionChanged(vipType);
                    }
                    break;
                case 3:
                    if(listener != null){
                        // Type 3 sends no request and hands the episode back to the caller.
                        listener.onEpisodeClick(episode);
                    }
                    break;
                case 5:
                    int[] packIds = null;
                    // A secondArg that is missing or not an int[] leaves packIds null, so an empty
                    // id string is posted and no episode is marked on success.
                    if (event.secondArg instanceof int[]) {
                        packIds = (int[]) event.secondArg;
                    }
                    buyWithPackIds(
                            comicId,
                            episode.id,
                            episode.index,
                            packIds,
                            event.type,
                            listener
                    );
                    break;
                case 6:
                    buyWithCoin(
                            comicId,
                            episode.id,
                            episode.index,
                            event.type,
                            listener
                    );
                    break;
                case 7:
                    if(listener != null){
                        int vipType = event.vipType == 1 ? 1 : 2;
                        listener.onPositionChanged(vipType);
                    }
                    break;
                case 8:
                    if(listener != null){
                        int vipType = event.vipType == 1 ? 1 : 2;
                        listener.onPositionChanged(vipType);
                    }
                    break;
                case 9:
                    buyWithCredit(
                            6,
                            comicId,
                            episode.id,
                            episode.index,
                            event.type,
                            listener
                    );
                    break;
                case 10:
                    if(listener != null){
                        int vipType = event.vipType == 1 ? 1 : 2;
                        listener.onPositionChanged(vipType);
                    }
                    break;
                case 1001:
                    // Type 1001 is also the action value PurchaseCheckListener uses for its
                    // automatic coupon purchase.
                    buyWithReadCoupon(
                            comicId,
                            episode.id,
                            episode.index,
                            event.type,
                            listener
                    );
                    break;
                case 1000:
                    buyWithCredit(
                            3,
                            comicId,
                            episode.id,
                            episode.index,
                            event.type,
                            listener
                    );
                    break;
            }
        }
    }

    /**
     * Asks the server for the purchase details of one episode and reports them as a
     * BuyEpisodeInfoEvent. Code 0 carries episodeInfo. Any other outcome ends with code 1 and null
     * info: a null response, a server failure, or a success without episodeInfo. This is the last
     * step of the automatic flow when auto-buy is off or fails.
     */
    public static void fetchBuyInfo(
            int comicId,
            ComicDetailEpisodesResult.ComicEpisode episode,
            ShowContentListener listener
    ) {
        ViewCallback loader = getLoader(comicId);
        if (loader != null) {
            loader.onReset();
        }

        HttpApi.fetchBuyEpisodeInfo(episode.id, new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                if (loader != null) {
                    loader.onClose();
                }
                if (responseData.data != null) {
                    BuyEpisodeInfoResult result = (BuyEpisodeInfoResult) responseData.data;
                    if(result.isSuccess() && result.episodeInfo != null){
                        if(listener != null){
                            BuyEpisodeInfoEvent event = BuyEpisodeInfoEvent.create(
                                    0,
                                    episode.id,
                                    result.episodeInfo
                            );
                            listener.onBuyEpisodeInfo(event);
                        }
                        // The early return stops the code 1 event below from following a code 0
                        // event.
                        return;
                    }
                }
                if(listener != null){
                    BuyEpisodeInfoEvent event = BuyEpisodeInfoEvent.create(
                            1,
                            episode.id,
                            null
                    );
                    listener.onBuyEpisodeInfo(event);
                }
            }
        });
    }


    /**
     * Returns null when no view is registered for the comic; every caller checks for null before
     * using the result.
     */
    private static ViewCallback getLoader(int comicId) {
        synchronized (lock) {
            return pendingLoaders.get(comicId);
        }
    }

    /**
     * Replaces any loader already registered for this comic id. Requests already in flight keep
     * the instance they captured when they started.
     */
    public static void putLoader(
            int comicId,
            ViewCallback loader
    ) {
        synchronized (lock) {
            pendingLoaders.put(comicId, loader);
        }
    }

    /**
     * Loaders are cleared under the lock, but the three caches are cleared outside it. A request
     * still in flight will call its captured loader and can mark EpisodeCache again after this
     * returns.
     */
    public static void clearAll() {
        synchronized (lock) {
            pendingLoaders.clear();
        }
        EpisodeCache.clearAll();
        ReadCouponCache.clearCoupons();
        SubscribeStatusCache.clearStatuses();
    }

    /**
     * Later requests for this comic run without view callbacks; in-flight ones still use the
     * loader they captured.
     */
    public static void removeLoader(int comicId) {
        synchronized (lock) {
            pendingLoaders.remove(comicId);
        }
    }

    /**
     * Handles the read-coupon answer for the automatic flow. A valid coupon triggers a coupon
     * purchase with action 1001. Otherwise it, and a failed coupon purchase, moves on to
     * loadEpisode and the subscription check.
     */
    static final class PurchaseCheckListener implements CouponCallback {

        final int comicId;
        final ComicDetailEpisodesResult.ComicEpisode episode;
        final ShowContentListener listener;

        PurchaseCheckListener(
                int comicId,
                ComicDetailEpisodesResult.ComicEpisode episode,
                ShowContentListener listener
        ) {
            this.comicId = comicId;
            this.episode = episode;
            this.listener = listener;
        }

        @Override
        public void onResult(PurchaseStamp stamp) {
            if (ReadCouponCache.isCouponValid(stamp)) {
                // The callback is built around this listener, so a coupon failure can restart the
                // flow with the same comic, episode and ShowContentListener.
                BuyCallback buyListener = new CouponPurchaseCallback(this);
                buyWithReadCoupon(
                        comicId,
                        episode.id,
                        episode.index,
                        1001,
                        buyListener
                );
            } else {
                loadEpisode(comicId, episode, listener);
            }
        }

        /**
         * Adapts BuyCallback results from the coupon purchase to the ShowContentListener. Because
         * it is a non-static inner class, the bare name listener resolves to the enclosing
         * PurchaseCheckListener's field, the same object reached through outer.
         */
        class CouponPurchaseCallback implements BuyCallback {

            final PurchaseCheckListener outer;

            CouponPurchaseCallback(PurchaseCheckListener listener) {
                outer = listener;
            }

            @Override
            public void onBuySuccess(BuyEpisodeSuccess result) {
                if (listener != null) {
                    String message = SdkApplication.getInstance().getString(R.string.use_read_coupon_hint);
                    // Code 1 tells the caller the episode was opened with a read coupon.
                    ShowContentResult callback = ShowContentResult.create(
                            1,
                            outer.episode.id,
                            message
                    );
                    listener.onShowContent(callback);
                }
            }

            @Override
            public void onBuyFailed(BuyEpisodeFailed result) {
                // A failed coupon purchase does not end the flow; it falls through to the
                // subscription and buy-info stages.
                loadEpisode(outer.comicId, outer.episode, listener);
            }

            /**
             * buyWithReadCoupon only calls onBuySuccess and onBuyFailed, so these three methods
             * are left empty.
             */
            @Override
            public void onEpisodeClick(ComicDetailEpisodesResult.ComicEpisode episodeBack) {

            }

            @Override
            public void onBuyClick(PayClickEvent event, ComicDetailEpisodesResult.ComicEpisode episode) {

            }

            @Override
            public void onPositionChanged(int dialogType) {

            }
        }
    }

    /**
     * Handles the subscription status for the automatic flow. Status 1 triggers a credit purchase
     * with type 2 and action -1, a value none of the dispatchByAction cases use. Any other status,
     * and a failed auto-buy, ends in fetchBuyInfo.
     */
    static final class AutoBuyCheckListener implements SubscribeCallback {

        final int comicId;
        final ComicDetailEpisodesResult.ComicEpisode episode;
        final ShowContentListener listener;

        AutoBuyCheckListener(
                int comicId,
                ComicDetailEpisodesResult.ComicEpisode episode,
                ShowContentListener listener
        ) {
            this.comicId = comicId;
            this.episode = episode;
            this.listener = listener;
        }

        @Override
        public void onResult(int subscribeStatus) {
            if (subscribeStatus == 1) {
                // The callback keeps this listener so the fallback to fetchBuyInfo reuses the same
                // comic, episode and ShowContentListener.
                BuyCallback buyListener = new AutoBuyCallback(this);
                buyWithCredit(
                        2,
                        comicId,
                        episode.id,
                        episode.index,
                        -1,
                        buyListener
                );
            } else {
                fetchBuyInfo(comicId, episode, listener);
            }
        }

        /**
         * Turns auto-buy results into ShowContentListener calls. Here listener resolves to the
         * enclosing AutoBuyCheckListener's field, the same object as outer.listener.
         */
        class AutoBuyCallback implements BuyCallback {

            final AutoBuyCheckListener outer;

            AutoBuyCallback(AutoBuyCheckListener listener) {
                outer = listener;
            }

            @Override
            public void onBuySuccess(BuyEpisodeSuccess result) {
                if (listener != null) {
                    String message = SdkApplication.getInstance().getString(R.string.auto_buy_success_hint);
                    // Code 2 tells the caller the episode was opened by automatic buying.
                    ShowContentResult callback = ShowContentResult.create(
                            2,
                            outer.episode.id,
                            message
                    );
                    listener.onShowContent(callback);
                }
            }

            @Override
            public void onBuyFailed(BuyEpisodeFailed result) {
                // Instead of a failure message, the caller gets buy info for this episode, so it
                // can offer a manual purchase.
                fetchBuyInfo(outer.comicId, outer.episode, outer.listener);
            }

            /**
             * buyWithCredit only calls onBuySuccess and onBuyFailed, so these callbacks have
             * nothing to do.
             */
            @Override
            public void onEpisodeClick(ComicDetailEpisodesResult.ComicEpisode episodeBack) {

            }

            @Override
            public void onBuyClick(PayClickEvent event, ComicDetailEpisodesResult.ComicEpisode episode) {

            }

            @Override
            public void onPositionChanged(int dialogType) {

            }
        }
    }

}
