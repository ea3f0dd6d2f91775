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
import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdFactoryRegistry;
import com.bravovio.ad.AdVendorFactory;

/**
 * Registered under key 34. Only vendor 3 loads a rewarded video; other vendors leave videoAd null,
 * so tryShow and isAdReady return false.
 */
public class AdMobReward extends AdBase implements RewardedVideoAdListener {
    static {
        AdFactoryRegistry.register(AdFactoryRegistry.key(34), new RewardFactory());
    }

    private RewardedVideoAd videoAd;

    private AdMobReward(int vendor, String placement, Activity activity, AdCallback callback) {
        super(34, callback);
        if (vendor == 3) {
            videoAd = MobileAds.getRewardedVideoAdInstance(activity);
            videoAd.setRewardedVideoAdListener(this);
            Bundle extras = new Bundle();
            // Sent to the AdMob adapter as network extras on this one request.
            extras.putBoolean("_noRefresh", true);
            videoAd.loadAd(placement, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        }
    }

    @Override
    public boolean tryShow() {
        boolean ok = false;
        if (videoAd != null && videoAd.isLoaded()) {
            videoAd.show();
            ok = true;
        }
        return ok;
    }

    @Override
    public boolean isAdReady() {
        return (videoAd != null) && videoAd.isLoaded();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (callback != null)
            callback.onClosed(adType);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (callback != null)
            callback.onFailed(adType, errorCode);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (callback != null)
            callback.onLoaded(adType);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        if (callback != null)
            callback.onOpened(adType);
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    private static class RewardFactory extends AdVendorFactory {
        public boolean isSupported(int vendor) {
            return (vendor == 3);
        }

        @Override
        public AdBase createAd(int vendor, String placement, Bundle desc, Activity activity, ViewGroup root,
                               AdCallback callback) {
            return isSupported(vendor) ?
                    new AdMobReward(vendor, placement, activity, callback) :
                    null;
        }
    }
}
