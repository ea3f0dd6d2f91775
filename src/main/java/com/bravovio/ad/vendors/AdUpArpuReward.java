/*
 * Wraps the com.anythink rewarded-video object as vendor 62. The constructor initializes the SDK
 * from the split adKey, attaches rewardListener, then either reports loaded or starts a load.
 * rewardListener forwards load, failure, display, close and click to the listener with vendorId.
 * It also tracks whether the reward callback fired between the display callback and the close. The
 * pause, resume, destroy and detach hooks pass through to rewardedAd whenever it exists.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.anythink.core.b.e;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;

/**
 * Rewarded video for ad type 3 under vendor key 62. Each instance reports to its own listener.
 */
public class AdUpArpuReward extends BaseAdView2 {
    private static final String logTag = AdLogger.tagFor(AdUpArpuReward.class);
    /**
     * Each instance has its own vendor id, reward flag and callback, so SDK callbacks go to the
     * listener (BaseAdView2's) of the instance whose rewarded ad they come from.
     */
    private int vendorId;
    /**
     * Cleared in the display callback and set by the reward callback, so a close reports true only
     * if a reward arrived since the last display.
     */
    private boolean rewarded = false;
    /**
     * Stays null when the key has fewer than three parts; every method that uses it checks for
     * null first.
     */
    private com.anythink.c.b.a_2 rewardedAd;

    /**
     * Load failure and play failure both report onAdFailed with code 0; the play-end callback only
     * logs.
     */
    private com.anythink.c.b.b rewardListener = new com.anythink.c.b.b() {
        @Override
        public void a() {
            AdLogger.debug(logTag, "onRewardedVideoAdLoaded: " + listener);
            if (listener != null) {
                listener.onAdReceived(vendorId);
            }
        }

        @Override
        public void a(e adError) {
            AdLogger.debug(logTag, "onRewardedVideoAdFailed: code = " + adError.a() + " | desc = " + adError.b() + " | platformCode = " + adError.c() + " | platformMsg = " + adError.d());
            if (listener != null) {
                listener.onAdFailed(vendorId, 0);
            }
        }

        @Override
        public void a(com.anythink.core.b.a_2 adInfo) {
            AdLogger.debug(logTag, "onRewardedVideoAdPlayStart: " + listener);
            rewarded = false;
            if (listener != null) {
                listener.onAdDisplayed(vendorId);
            }
        }

        @Override
        public void b(com.anythink.core.b.a_2 adInfo) {
            AdLogger.debug(logTag, "onRewardedVideoAdPlayEnd: " + listener);
        }

        @Override
        public void a(e adError, com.anythink.core.b.a_2 adInfo) {
            AdLogger.debug(logTag, "onRewardedVideoAdPlayFailed: code = " + adError.a() + " | desc = " + adError.b() + " | platformCode = " + adError.c() + " | platformMsg = " + adError.d());
            if (listener != null) {
                listener.onAdFailed(vendorId, 0);
            }
        }

        @Override
        public void c(com.anythink.core.b.a_2 adInfo) {
            AdLogger.debug(logTag, "onRewardedVideoAdClosed: ");
            if (listener != null) {
                // Passes the reward state gathered since the last display callback; without a
                // reward callback this is false.
                listener.onAdClosed(vendorId, rewarded);
            }
        }

        @Override
        public void d(com.anythink.core.b.a_2 adInfo) {
            AdLogger.debug(logTag, "onRewardedVideoAdPlayClicked: " + listener);
            if (listener != null) {
                listener.onAdClicked(vendorId);
            }

        }

        @Override
        public void e(com.anythink.core.b.a_2 adInfo) {
            AdLogger.debug(logTag, "onReward: ");
            rewarded = true;
        }
    };

    private static class UpArpuRewardFactory extends AdVendor {
        @Override
        public BaseAdView2 createView(int adType, String adKey, Bundle adParam, Activity activity, ViewGroup viewGroup, AdListener2 listener) {
            if (accepts(adType)) {
                return new AdUpArpuReward(adType, adKey, activity, listener);
            }
            return null;
        }

        public boolean accepts(int adType) {
            // Only ad type 3; any other type makes createView return null.
            return adType == 3;
        }
    }

    static {
        // Registered at class init under index 62, the same number the constructor passes to super
        // and stores in vendorId.
        AdManager.registerVendor(AdManager.vendorKeyAt(62), new UpArpuRewardFactory());
    }

    private AdUpArpuReward(int adType, String adKey, Activity activity, AdListener2 lis) {
        super(62, lis);

        // do init
        AdLogger.debug(logTag, "AdUpArpuReward: key = " + adKey);
        this.vendorId = 62;

        // Same "appId,appKey,adUnitId" format as the other vendors; with fewer than three parts
        // rewardedAd stays null and show is false.
        String[] keys = adKey.split(",");
        if (keys.length < 3) {
            return;
        }
        String appId = keys[0];
        String appKey = keys[1];
        String adUnitId = keys[2];

        AdLogger.debug(logTag, "AdUpArpuReward: appid = " + appId + " | appkey = " + appKey
                + " | rewardedvideoUnitId = " + adUnitId);

        com.anythink.core.b.c.a(activity.getApplicationContext(), appId, appKey);

        rewardedAd = new com.anythink.c.b.a_2(activity, adUnitId);
        // Attached before the check and any load below, so load callbacks go to rewardListener.
        rewardedAd.a(rewardListener);

        // If the same check show uses already passes, loaded is reported at once through
        // the instance listener and no new load starts.
        if (rewardedAd.b()) {
            if (super.listener != null) {
                super.listener.onAdReceived(slotId);
            }
        } else {
            rewardedAd.a();
        }
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            AdLogger.debug(logTag, "show: " + rewardedAd);
            // The true result means playback was requested, not that it finished or rewarded.
            rewardedAd.c();
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null && rewardedAd.b();
    }

    /**
     * Pause and resume forward to rewardedAd after the base class, and do nothing more when the
     * key was too short.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (rewardedAd != null) {
            rewardedAd.e();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (rewardedAd != null) {
            rewardedAd.d();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so any callback fired during or after it is dropped by the null
        // checks in rewardListener.
        listener = null;
        super.onDestroy();
        AdLogger.debug(logTag, "onDestroy: ");
        if (rewardedAd != null) {
            rewardedAd.f();
        }
    }

    @Override
    public void detach() {
        super.detach();
        AdLogger.debug(logTag, "release: ");
        // Same release call as onDestroy, but listener is kept, so later callbacks still reach it.
        if (rewardedAd != null) {
            rewardedAd.f();
        }
    }
}
