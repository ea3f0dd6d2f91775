/*
 * Adapts the Vungle SDK to the BaseAdView2 ad-slot contract for one ad type, and registers a
 * factory so AdManager can create instances. The constructor parses a comma-separated key, then
 * either initializes Vungle and loads the placement, or reports an already cached ad at once. Each
 * load arms a timeout on the main thread, which the load callbacks and show() cancel; if none of
 * them runs in time, the timeout reports a failure. The play and load callbacks turn SDK events
 * into AdListener2 calls keyed by slotId, and isLoaded() and show() both ask Vungle.canPlayAd
 * about the stored placement.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class AdVungle extends BaseAdView2 {

    private static final String tag = AdLogger.tagFor(AdVungle.class);

    static {
        // Runs once, when the class is loaded, so the factory is registered only after something
        // loads AdVungle; the same 23 is passed to the base constructor.
        AdManager.registerVendor(AdManager.vendorKeyAt(23), new VungleFactory());
    }

    private static class VungleFactory extends AdVendor {

        @Override
        public BaseAdView2 createView(int type, String key, Bundle params, Activity activity, ViewGroup adContainer, AdListener2 listener) {
            // Returns null for any type other than 3, so callers must handle a missing view.
            if (supports(type)) {
                return new AdVungle(type, key, activity, listener);
            }

            return null;
        }

        public boolean supports(int type) {
            return type == 3;
        }
    }

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread whichever thread
     * posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private final PlayAdCallback playAdCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String placementReferenceId) {
            AdLogger.debug(tag, "onAdStart: placementReferenceId = " + placementReferenceId);

            if (listener != null) listener.onAdDisplayed(slotId);
        }

        @Override
        public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
            AdLogger.debug(tag, "onAdEnd: placementReferenceId = " + placementReferenceId +
                    " | completed = " + completed + " | isCTAClicked = " + isCTAClicked);

            // The click is reported before the close, so a listener sees onAdClicked and then
            // onAdClosed for the same slot; completed is passed through unchanged.
            if (isCTAClicked && listener != null) {
                listener.onAdClicked(slotId);
            }

            if (listener != null) {
                listener.onAdClosed(slotId, completed);
            }
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            AdLogger.debug(tag, "PlayAdCallback onError: " + throwable.getMessage());
            if (listener != null) listener.onAdFailed(slotId, 0);
        }
    };
    private LoadAdCallback loadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementReferenceId) {
            AdLogger.debug(tag, "mLoadAdCallback onAdLoad: placementReferenceId = " + placementReferenceId);

            if (listener != null) listener.onAdReceived(slotId);
            // Cancels the pending timeout after success is reported; without this the timeout
            // would later report a failure for an ad that did load.
            handler.removeCallbacks(loadTimeout);
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            handler.removeCallbacks(loadTimeout);

            AdLogger.debug(tag, "mLoadAdCallback onError: placementReferenceId = " + placementReferenceId +
                    " | throwable = " + throwable.getMessage());
            if (listener != null) listener.onAdFailed(slotId, 0);
        }
    };

    private String placementId;

    /**
     * Posted by loadAd and cancelled by either load callback or by show(); if it runs, the slot is
     * reported as failed with code 0.
     */
    private Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);

            if (listener != null) listener.onAdFailed(slotId, 0);
        }
    };

    private AdVungle(int type, String key, Activity activity, AdListener2 listener) {
        super(23, listener);

        AdLogger.debug(tag, "AdVungle: key = " + key);

        // key format: "<appId>,<placementId>[,...]"
        String[] ids = key.split(",");
        // For example, "A,P1,P2" splits into app id "A" and placement "P1"; a key with no comma
        // leaves placementId null and reports nothing to the listener.
        if (ids.length < 2) return;

        placementId = ids[1];

        if (!Vungle.isInitialized()) {
            final String appId = ids[0];
            String[] adUnitIds = new String[ids.length - 1];
            // Copies every id after the app id, so "A,P1,P2" gives ["P1","P2"].
            System.arraycopy(ids, 1, adUnitIds, 0, adUnitIds.length);

            Vungle.init(appId, activity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    AdLogger.debug(tag, "InitCallback onSuccess: ");
                    loadAd();
                }

                @Override
                public void onError(Throwable throwable) {
                    AdLogger.debug(tag, "InitCallback onError: ", throwable.getMessage());
                    // The failure is reported first, whether or not a retry follows.
                    if (AdVungle.this.listener != null) AdVungle.this.listener.onAdFailed(slotId, 0);

                    try {
                        // retry initialization for exception code 9
                        if (((VungleException) throwable).getExceptionCode() == 9) {
                            // The retry goes through initVungle, whose callbacks are empty, so its
                            // success does not call loadAd for this instance.
                            initVungle(appId, activity.getApplicationContext());
                        }
                    } catch (ClassCastException cex) {
                        AdLogger.debug(tag, "InitCallback onError: cex = " + cex.getMessage());
                    }
                }

                @Override
                public void onAutoCacheAdAvailable(String s) {
                    AdLogger.debug(tag, "InitCallback onAutoCacheAdAvailable: s = " + s);
                }
            });
        } else {
            // When the SDK is already initialized and holds a playable ad for this placement,
            // success is reported at once, with no load and no timeout.
            if (Vungle.canPlayAd(placementId)) {
                if (this.listener != null) this.listener.onAdReceived(slotId);
            } else {
                loadAd();
            }
        }
    }

    private void initVungle(final String appId, Context context) {
        // Skips the call if another path has already finished initialization.
        if (Vungle.isInitialized()) return;

        Vungle.init(appId, context, new InitCallback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onError(Throwable throwable) {}

            @Override
            public void onAutoCacheAdAvailable(String s) {}
        });
    }

    private void loadAd() {
        AdLogger.debug(tag, "loadAd: ");
        // Before initialization no timeout is armed and no load starts, so this call alone tells
        // the listener nothing.
        if (!Vungle.isInitialized()) return;

        // report a failure if loading takes longer than 20 seconds
        handler.postDelayed(loadTimeout, 20000);
        // The timeout is posted before the request, so even a callback that arrives quickly can
        // remove it.
        Vungle.loadAd(placementId, loadAdCallback);
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            // Cancels any pending timeout so that a failure is not reported while the ad plays.
            handler.removeCallbacks(loadTimeout);
            Vungle.playAd(placementId, new AdConfig(), playAdCallback);

            return true;
        }

        return false;
    }

    @Override
    public boolean isLoaded() {
        // Depends only on the SDK's cache for placementId, so the answer can change between
        // isLoaded() and show().
        return Vungle.canPlayAd(placementId);
    }
}
