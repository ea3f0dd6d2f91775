/*
 * Wraps the Vungle publisher SDK, registered under key 23 when the class loads. The key string is
 * "appId,placement[,more placements]". Until an init has succeeded, each new instance initializes
 * the shared SDK with every listed placement. Once it is ready, later instances report loaded or
 * failed at once. The SDK sends events to one listener, so each instance installs itself and is
 * pushed onto a static list, and release restores the latest remaining one. After a successful
 * init with nothing playable, a 10-second timeout reports failure unless availability, a show or a
 * play failure cancels it first.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdFactoryRegistry;
import com.bravovio.ad.AdVendorFactory;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.LinkedList;

public class Vungle extends AdBase implements VungleAdEventListener {
    static {
        AdFactoryRegistry.register(AdFactoryRegistry.key(23), new VungleFactory());
    }

    /**
     * Static and shared by all instances; set from the init callbacks.
     */
    private static boolean sdkReady;
    private static VunglePub sdk;

    private Handler handler = new Handler(Looper.getMainLooper());
    private String placementId;
    /**
     * Reports failure when the timeout elapses; removeCallbacks(this) also drops any duplicate
     * posting of it still queued.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (callback != null)
                callback.onFailed(adType, 0);
        }
    };

    /**
     * Instances in creation order; the last one is the SDK's current event listener.
     */
    private static LinkedList<VungleAdEventListener> activeListeners = new LinkedList<>();

    private Vungle(int vendor, String key, Activity activity, AdCallback callback) {
        super(23, callback);
        // For "app,p1,p2", appId is "app", placementId is "p1" and ids is ["p1","p2"]; with fewer
        // than two parts the constructor does nothing.
        String[] strArr = key.split(",");
        if (strArr.length >= 2) {
            placementId = strArr[1];
            // When the SDK is ready the result is reported inside the constructor, before the
            // factory has returned the instance.
            if (sdk != null && sdkReady) {
                if (sdk.isAdPlayable(placementId)) {
                    if (this.callback != null)
                        this.callback.onLoaded(adType);
                } else {
                    if (this.callback != null)
                        this.callback.onFailed(adType, 0);
                }
            } else {
                sdk = VunglePub.getInstance();
                String appId = strArr[0];
                // Every part after the app id is passed as a placement.
                String[] ids = new String[strArr.length - 1];
                System.arraycopy(strArr, 1, ids, 0, ids.length);
                sdk.init(activity, appId, ids, new VungleInitListener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        sdkReady = false;
                        if (Vungle.this.callback != null)
                            Vungle.this.callback.onFailed(adType, 0);
                    }

                    @Override
                    public void onSuccess() {
                        sdkReady = true;
                        // If the placement is already playable, no timeout is set and this
                        // callback reports nothing itself.
                        if (!sdk.isAdPlayable(placementId)) {
                            handler.postDelayed(timeoutRunnable, 10000); // 10 seconds timeout
                        }
                    }
                });
            }
            // Replaces the SDK's listeners, so only the newest instance receives events.
            sdk.clearAndSetEventListeners(this);
            activeListeners.addLast(this);
        }
    }

    @Override
    public void release() {
        // Cancels the timeout so a released instance cannot report failure.
        handler.removeCallbacks(timeoutRunnable);
        if (sdk != null) {
            sdk.clearEventListeners();
        }
        // With instances A then B, releasing B re-installs A; releasing A while B is active
        // re-installs B, since clearEventListeners removed it.
        activeListeners.remove(this);
        if (!activeListeners.isEmpty()) {
            VungleAdEventListener l = activeListeners.getLast();
            if (l != null && sdk != null)
                sdk.clearAndSetEventListeners(l);
        }
        super.release();
    }

    @Override
    public boolean tryShow() {
        boolean ok = false;
        if (isAdReady()) {
            // Cancels the timeout so no failure is reported while the ad plays.
            handler.removeCallbacks(timeoutRunnable);
            sdk.playAd(placementId, new AdConfig());
            ok = true;
        }
        return ok;
    }

    @Override
    public boolean isAdReady() {
        return (sdk != null) && sdk.isAdPlayable(placementId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sdk != null)
            sdk.onResume();
    }

    @Override
    public void onPause() {
        if (sdk != null)
            sdk.onPause();
        super.onPause();
    }

    /**
     * A click is reported before the close when the third argument is true; the close is always
     * reported.
     */
    @Override
    public void onAdEnd(@NonNull String s, boolean b, boolean b1) {
        if (b1 && callback != null)
            callback.onClicked(adType);
        if (callback != null)
            callback.onClosed(adType);
    }

    @Override
    public void onAdStart(@NonNull String s) {
        if (callback != null)
            callback.onOpened(adType);
    }

    /**
     * A play failure also cancels any pending timeout.
     */
    @Override
    public void onUnableToPlayAd(@NonNull String s, String s1) {
        handler.removeCallbacks(timeoutRunnable);
        if (callback != null)
            callback.onFailed(adType, 0);
    }

    @Override
    public void onAdAvailabilityUpdate(@NonNull String s, boolean b) {
        // Only availability of this instance's placement reports it as loaded.
        if (b && s.equals(placementId)) {
            if (callback != null)
                callback.onLoaded(adType);
            // Stops the timeout so no failure follows a loaded report.
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Creates an ad only when vendor is 3 and returns null otherwise.
     */
    private static class VungleFactory extends AdVendorFactory {
        public boolean isSupported(int vendor) {
            return (vendor == 3);
        }

        @Override
        public AdBase createAd(int vendor, String placement, Bundle desc, Activity activity, ViewGroup root,
                               AdCallback callback) {
            return isSupported(vendor) ?
                    new Vungle(vendor, placement, activity, callback) :
                    null;
        }
    }
}
