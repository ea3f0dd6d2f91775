/*
 * Wraps a Mobile Ads SDK rewarded video. The constructor fetches the SDK's rewarded video object,
 * sets this object as its listener and starts loading. SDK callbacks map onto the listener: loaded
 * to received, opened to displayed, closed to closed and load failure to failed. show and isLoaded
 * act only once the video has loaded. Rewards, starts and leaving the app are not forwarded.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;

/**
 * Registered under key 34. Only type 3 loads a rewarded video; other types leave videoAd null,
 * so show and isLoaded return false.
 */
public class AdMobReward extends BaseAdView2 implements RewardedVideoAdListener {
    static {
        AdManager.registerVendor(AdManager.vendorKeyAt(34), new RewardFactory());
    }

    private RewardedVideoAd videoAd;

    private AdMobReward(int type, String placement, Activity activity, AdListener2 callback) {
        super(34, callback);
        if (type == 3) {
            // Binds this object as the receiver of the video's events, which the callbacks below
            // translate for listener.
            videoAd = MobileAds.getRewardedVideoAdInstance(activity);
            videoAd.setRewardedVideoAdListener(this);
            Bundle extras = new Bundle();
            // Adds a boolean extra for the AdMob adapter to this request only.
            extras.putBoolean("_noRefresh", true);
            videoAd.loadAd(placement, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        }
    }

    @Override
    public boolean show() {
        boolean ok = false;
        // Returns false, with no event, when nothing is loaded yet.
        if (videoAd != null && videoAd.isLoaded()) {
            videoAd.show();
            ok = true;
        }
        return ok;
    }

    @Override
    public boolean isLoaded() {
        return (videoAd != null) && videoAd.isLoaded();
    }

    /**
     * The reward is not forwarded; the listener only sees a close.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    /**
     * Close is always reported with true, whether or not a reward was earned.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        if (listener != null)
            listener.onAdClosed(slotId, true);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (listener != null)
            listener.onAdFailed(slotId, errorCode);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (listener != null)
            listener.onAdReceived(slotId);
    }

    /**
     * Opening the video counts as displaying it.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        if (listener != null)
            listener.onAdDisplayed(slotId);
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Creates an ad only for type 3 and returns null for any other type.
     */
    private static class RewardFactory extends AdVendor {
        public boolean isSupported(int type) {
            return (type == 3);
        }

        @Override
        public BaseAdView2 createView(int type, String placement, Bundle desc, Activity activity, ViewGroup root,
                               AdListener2 callback) {
            return isSupported(type) ?
                    new AdMobReward(type, placement, activity, callback) :
                    null;
        }
    }
}
