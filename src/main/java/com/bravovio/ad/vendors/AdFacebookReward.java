/*
 * Shows Audience Network rewarded videos (type 3) and native banner ads (type 5) through
 * BaseAdView2, with its factory registered under vendor index 41 when the class is loaded. The
 * constructor initializes the SDK when needed and defers loadAd to the init callback, which skips
 * the load once detached is set. Rewarded video callbacks go to an inline listener; native banner
 * callbacks go to the shared nativeAdListener field, and the loaded banner is drawn later in
 * bindLayout. show plays a loaded rewarded video, and detach destroys and clears both ads.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;
import com.bravovio.ad.resources.ColorResources;

public class AdFacebookReward extends BaseAdView2 {
    private static final String LOG_TAG = AdLogger.tagFor(AdFacebookReward.class);

    static {
        AdManager.registerVendor(AdManager.vendorKeyAt(41), new FacebookRewardFactory());
    }

    private static class FacebookRewardFactory extends AdVendor {

        @Override
        public BaseAdView2 createView(int type, String key, Bundle extra, Activity activity, ViewGroup parent, final AdListener2 listener) {
            if (!isSupportedType(type)) {
                return null;
            }
            return new AdFacebookReward(key, extra, activity, listener, type);
        }

        public boolean isSupportedType(int type) {
            // Any other type yields null, so no instance is built.
            return type == 3 || type == 5;
        }

    }

    private RewardedVideoAd rewardedVideoAd;
    private NativeBannerAd nativeBannerAd;
    /**
     * As an int field it starts at 0, which bindLayout rejects, until a type 5 load reads it from
     * the Bundle.
     */
    private int nativeUiType;


    /**
     * The type 3 branch returns early, so only one of the two ads is ever built per instance.
     */
    private void loadAd(int type, Activity activity, String key, Bundle extra) {
        if (type == 3) {
            rewardedVideoAd = new RewardedVideoAd(activity, key);

            RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    AdLogger.debug(LOG_TAG, "onError: msg = " + adError.getErrorMessage() + " | code = " + adError.getErrorCode());
                    if (listener != null) {
                        listener.onAdFailed(slotId, 0);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdLogger.debug(LOG_TAG, "onAdLoaded: ");
                    if (listener != null) {
                        listener.onAdReceived(slotId);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AdLogger.debug(LOG_TAG, "onAdClicked: ");
                    if (listener != null) {
                        listener.onAdClicked(slotId);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    AdLogger.debug(LOG_TAG, "onLoggingImpression: ");
                    if (listener != null) {
                        listener.onAdDisplayed(slotId);
                    }
                }

                // Completion is only logged; the listener hears of the end only through
                // onRewardedVideoClosed.
                @Override
                public void onRewardedVideoCompleted() {
                    AdLogger.debug(LOG_TAG, "onRewardedVideoCompleted: ");
                }

                @Override
                public void onRewardedVideoClosed() {
                    AdLogger.debug(LOG_TAG, "onRewardedVideoClosed: ");
                    if (listener != null) {
                        listener.onAdClosed(slotId, true);
                    }
                }
            };
            rewardedVideoAd.setAdListener(adListener);
            rewardedVideoAd.loadAd();
            return;
        }

        if (type == 5) {
            // Requires a non-null extra, since getInt is called on it directly; the default -1
            // also fails the style check in bindLayout.
            nativeUiType = extra.getInt("NATIVE_UI_TYPE_KEY", -1);
            // mActivity is the same Activity passed in, as the constructor assigns it before any
            // load.
            nativeBannerAd = new NativeBannerAd(mActivity, key);
            // Field initializers run before the constructor body, so nativeAdListener is already
            // set here.
            nativeBannerAd.setAdListener(nativeAdListener);
            nativeBannerAd.loadAd();
        }
    }

    /**
     * Shared by the load here and by bindLayout, which attaches it again to the ad it draws.
     */
    private NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            AdLogger.debug(LOG_TAG, "onError: msg = " + error.getErrorMessage() + " | code = " + error.getErrorCode());
            if (listener != null) {
                listener.onAdFailed(slotId, 0);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Only a load of the current native banner is reported; after detach the field is null
            // and the event is dropped.
            if (nativeBannerAd != null && nativeBannerAd == ad) {
                AdLogger.debug(LOG_TAG, "onAdLoaded: ");
                if (listener != null) {
                    listener.onAdReceived(slotId);
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            AdLogger.debug(LOG_TAG, "onAdClicked: ");
            if (listener != null) {
                listener.onAdClicked(slotId);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            AdLogger.debug(LOG_TAG, "onLoggingImpression: ");
            if (listener != null) {
                listener.onAdDisplayed(slotId);
            }
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
            AdLogger.debug(LOG_TAG, "onMediaDownloaded: ");
        }
    };

    private NativeBannerAdView.Type viewType = NativeBannerAdView.Type.HEIGHT_100;
    private Activity mActivity;
    private boolean detached;

    /**
     * Any NativeBannerAd passed in is accepted: the loaded check runs on it, but rendering uses
     * the nativeBannerAd field; the two match when extra came from getExtra. Styles 1, 2 and 3 all
     * draw the same way.
     */
    @Override
    protected void bindLayout(FrameLayout layoutContainer, Object extra) {
        NativeAdBase inNativeAd = null;
        if (extra instanceof NativeBannerAd) {
            inNativeAd = (NativeBannerAd) extra;
        }

        if (inNativeAd == null) {
            return;
        }

        if (nativeUiType == 1 || nativeUiType == 2 || nativeUiType == 3) {
            if (inNativeAd.isAdLoaded()) {
                // Re-attaching the listener routes clicks and impressions from the ad being drawn
                // to this slot.
                inNativeAd.setAdListener(nativeAdListener);

                layoutContainer.removeAllViews();

                // Unlike the interstitial vendor, a fresh attributes object is built on each bind.
                NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes(mActivity);

                int bgColor = mActivity.getResources().getColor(ColorResources.bannerBackground);
                viewAttributes.setBackgroundColor(bgColor);

                View view = NativeBannerAdView.render(mActivity, nativeBannerAd, viewType, viewAttributes);
                // Appended after existing children, with no change to the container's own
                // background.
                layoutContainer.addView(view);
            }
        } else {
            AdLogger.error(LOG_TAG, "fillNativeUi: mNativeUiType not support!!!");
        }
    }

    @Override
    protected Object getExtra() {
        return nativeBannerAd;
    }

    @Override
    public boolean isLoaded() {
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            return true;
        }

        if (nativeBannerAd != null && nativeBannerAd.isAdLoaded()) {
            return true;
        }

        return false;
    }

    @Override
    public void detach() {
        super.detach();
        detached = true;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }

        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
            nativeBannerAd = null;
        }
    }

    /**
     * Returns true whenever either ad is loaded, even when it is only a native banner and nothing
     * is shown; the result of rewardedVideoAd.show is not checked.
     */
    @Override
    public boolean show() {
        if (isLoaded()) {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Only the factory calls this; mActivity is set first because loadAd and bindLayout read it.
     */
    private AdFacebookReward(String key, Bundle extra, final Activity activity, final AdListener2 listener, final int type) {
        super(41, listener);
        mActivity = activity;

        AdLogger.debug(LOG_TAG, "AdFacebookReward: key = " + key + " | type = " + type);

        // The init result is not inspected; loading is skipped only when detach ran while init was
        // pending.
        if (!AudienceNetworkAds.isInitialized(activity.getApplication())) {
            AudienceNetworkAds.buildInitSettings(activity.getApplication())
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult result) {
                            if (!detached) {
                                loadAd(type, activity, key, extra);
                            }
                        }
                    })
                    .initialize();
        } else {
            loadAd(type, activity, key, extra);
        }
    }

}
