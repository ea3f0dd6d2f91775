/*
 * Shows Audience Network banner, interstitial and native ads through BaseAdView2 and registers its
 * factory under vendor index 28 when the class is loaded. The constructor initializes the SDK if
 * it is not ready, then loadAd builds the ad that matches the type and passes SDK callbacks on to
 * AdListener2 with this slotId. Interstitial loads get a 15-second timeout on a main-thread
 * handler that the load callbacks cancel. A banner becomes the view at once, while a native ad is
 * held and drawn later in bindLayout in a style picked from the Bundle. detach sets a flag that
 * stops a pending init from loading, then destroys the SDK objects.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;
import com.bravovio.ad.resources.ColorResources;
import com.bravovio.ad.resources.ResourceIds;

public class AdFacebook extends BaseAdView2 {
    private static final String LOG_TAG = AdLogger.tagFor(AdFacebook.class);

    static {
        AdManager.registerVendor(AdManager.vendorKeyAt(28), new FacebookFactory());
    }

    private static class FacebookFactory extends AdVendor {

        @Override
        public BaseAdView2 createView(int type, String key, Bundle extra, Activity activity, ViewGroup parent, final AdListener2 listener) {
            if (!isSupportedType(type)) {
                return null;
            }
            return new AdFacebook(key, extra, activity, listener, type);
        }

        public boolean isSupportedType(int type) {
            // Types 3 and 7 load an interstitial, 1 a banner and 5 a native ad.
            return type == 1 || type == 3 || type == 7 || type == 5;
        }

    }


    private NativeAd nativeAd;
    private InterstitialAd interstitialAd;
    /**
     * Bound to the main looper; timeoutRunnable must be posted and removed through this same
     * handler for removeCallbacks to find it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 unless a native load reads it from the Bundle; bindLayout only draws for 1, 2 or 3.
     */
    private int mNativeUiType = -1;
    private Activity mActivity;
    /**
     * Set in detach and read by the SDK init callback, so a view detached before init finishes
     * never starts a load.
     */
    private boolean mDetached;
    // Reports a failure when the interstitial does not load in time.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Also drops any other pending post of this runnable; the failure code 0 is the same
            // one load errors send, so the listener cannot tell a timeout apart.
            handler.removeCallbacks(this);
            if (listener != null) {
                listener.onAdFailed(slotId, 0);
            }
        }
    };

    /**
     * Called from the constructor, or from the init callback once the SDK is ready.
     */
    private void loadAd(int type, Activity activity, String key, Bundle extra) {
        switch (type) {
            case 7:
            case 3:
                interstitialAd = new InterstitialAd(activity, key);

                InterstitialAdListener adListener = new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        if (listener != null) {
                            listener.onAdDisplayed(slotId);
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        if (listener != null) {
                            listener.onAdClosed(slotId, true);
                        }
                    }

                    // Clearing the timeout first keeps a late timeoutRunnable from reporting a
                    // second failure for the same load.
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Interstitial ad failed to load.
                        handler.removeCallbacks(timeoutRunnable);
                        if (listener != null) {
                            listener.onAdFailed(slotId, 0);
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Interstitial ad is loaded and ready to be displayed.
                        handler.removeCallbacks(timeoutRunnable);
                        if (listener != null) {
                            listener.onAdReceived(slotId);
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback.
                        if (listener != null) {
                            listener.onAdClicked(slotId);
                        }
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback.
                    }
                };
                interstitialAd.setAdListener(adListener);

                interstitialAd.loadAd();
                // 15 * 1000 = 15000 ms; when neither onAdLoaded nor onError has removed it by
                // then, timeoutRunnable reports a failure.
                handler.postDelayed(timeoutRunnable, 15 * 1000);
                break;
            case 1:
                // A fixed 50-high banner; it is kept in view after loading starts.
                final AdView adView = new AdView(activity, key, AdSize.BANNER_HEIGHT_50);

                AdListener bannerListener = new AdListener() {
                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                        AdLogger.debug(LOG_TAG, "AdFacebook onAdClicked");
                        if (listener != null) {
                            listener.onAdClicked(slotId);
                        }
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                        AdLogger.debug(LOG_TAG, "onLoggingImpression: ");
                        if (listener != null) {
                            // Banners report display on impression logging, while interstitials
                            // use onInterstitialDisplayed.
                            listener.onAdDisplayed(slotId);
                        }

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                        AdLogger.debug(LOG_TAG, "AdFacebook onError =  " + adError.getErrorMessage());
                        handler.removeCallbacks(timeoutRunnable);
                        if (listener != null) {
                            listener.onAdFailed(slotId, 0);
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        AdLogger.debug(LOG_TAG, "AdFacebook onAdLoaded");
                        handler.removeCallbacks(timeoutRunnable);
                        if (listener != null) {
                            listener.onAdReceived(slotId);
                        }
                    }
                };
                adView.setAdListener(bannerListener);

                adView.loadAd();
                // detach later finds this banner through the instanceof AdView check.
                view = adView;

                break;
            case 5:
                // Requires a non-null extra for type 5, since getInt is called on it directly; the
                // key picks the style bindLayout uses.
                mNativeUiType = extra.getInt("NATIVE_UI_TYPE_KEY", -1);

                nativeAd = new NativeAd(activity, key);

                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        AdLogger.debug(LOG_TAG, "onError: code = " + adError.getErrorCode() + " | msg = " + adError.getErrorMessage());
                        if (listener != null) {
                            listener.onAdFailed(slotId, 0);
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        AdLogger.debug(LOG_TAG, "onAdLoaded: ");
                        // The identity check ignores callbacks for any native ad other than the
                        // current one, including after detach sets the field to null.
                        if (nativeAd != null && nativeAd == ad) {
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
                nativeAd.setAdListener(nativeAdListener);

                // Native loads get no timeout; only onError or onAdLoaded reports the result.
                nativeAd.loadAd();

                break;
        }
    }

    /**
     * One attributes object is reused: each bind overwrites all five colours before rendering.
     */
    private final NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes();

    private NativeAdView.Type viewType = NativeAdView.Type.HEIGHT_300;

    /**
     * extra is meant to be the object from getExtra; a non-native value, or a native ad other than
     * the current one, leaves the container untouched, as does an ad that is not yet loaded.
     * Styles 1 and 2/3 differ only in their colour resources.
     */
    @Override
    protected void bindLayout(FrameLayout layoutContainer, Object extra) {
        if (mNativeUiType == 1) {
            NativeAd inNativeAd = null;
            if (extra instanceof NativeAd) {
                inNativeAd = (NativeAd) extra;
            }

            if (inNativeAd == null || inNativeAd != nativeAd) {
                return;
            }

            if (inNativeAd.isAdLoaded()) {
                layoutContainer.removeAllViews();

                // mActivity was set in the constructor before any load, so it is available here.
                int bgColor = mActivity.getResources().getColor(ColorResources.uiType1Background);
                int titleTextColor = mActivity.getResources().getColor(ColorResources.uiType1Title);
                int descriptionTextColor = mActivity.getResources().getColor(ColorResources.uiType1Description);
                int buttonColor = mActivity.getResources().getColor(ColorResources.uiType1Button);

                viewAttributes.setBackgroundColor(bgColor);
                viewAttributes.setTitleTextColor(titleTextColor);
                viewAttributes.setDescriptionTextColor(descriptionTextColor);
                viewAttributes.setButtonBorderColor(buttonColor);
                viewAttributes.setButtonTextColor(buttonColor);

                View view = NativeAdView.render(mActivity, inNativeAd, viewType, viewAttributes);

                // The same pixel padding is applied on all four sides.
                int padding = mActivity.getResources().getDimensionPixelSize(ResourceIds.nativePaddingResId);
                view.setPadding(padding, padding, padding, padding);

                // Index 0 puts the rendered ad behind any children added to the container later.
                layoutContainer.addView(view, 0);
                // The container is made transparent so only the rendered ad's own background
                // shows.
                layoutContainer.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (mNativeUiType == 2 || mNativeUiType == 3) {
            NativeAd inNativeAd = null;
            if (extra instanceof NativeAd) {
                inNativeAd = (NativeAd) extra;
            }

            if (inNativeAd == null || inNativeAd != nativeAd) {
                return;
            }

            if (inNativeAd.isAdLoaded()) {
                layoutContainer.removeAllViews();

                int bgColor = mActivity.getResources().getColor(ColorResources.uiType2Background);
                int titleTextColor = mActivity.getResources().getColor(ColorResources.uiType2Title);
                int descriptionTextColor = mActivity.getResources().getColor(ColorResources.uiType2Description);
                int buttonColor = mActivity.getResources().getColor(ColorResources.uiType2Button);

                viewAttributes.setBackgroundColor(bgColor);
                viewAttributes.setTitleTextColor(titleTextColor);
                viewAttributes.setDescriptionTextColor(descriptionTextColor);
                viewAttributes.setButtonBorderColor(buttonColor);
                viewAttributes.setButtonTextColor(buttonColor);

                View view = NativeAdView.render(mActivity, inNativeAd, viewType, viewAttributes);

                int padding = mActivity.getResources().getDimensionPixelSize(ResourceIds.nativePaddingResId);
                view.setPadding(padding, padding, padding, padding);

                layoutContainer.addView(view, 0);
                layoutContainer.setBackgroundColor(Color.TRANSPARENT);
            }

        } else {
            AdLogger.error(LOG_TAG, "fillNativeUi: mNativeUiType not support!!!");
        }
    }

    /**
     * Null for banner and interstitial slots, and after detach; bindLayout checks against this
     * value.
     */
    @Override
    protected Object getExtra() {
        return nativeAd;
    }

    /**
     * True while an interstitial or native ad is loaded.
     */
    @Override
    public boolean isLoaded() {
        // A banner never makes this true, since only the interstitial and native fields are
        // checked.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            return true;
        }

        if (nativeAd != null && nativeAd.isAdLoaded()) {
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        // Base cleanup runs first, then the flag is set so a still-pending init callback skips its
        // load.
        super.detach();
        mDetached = true;
        handler.removeCallbacks(timeoutRunnable);
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        // The banner is destroyed but stays in view; only the native and interstitial fields are
        // cleared.
        if (view instanceof AdView) {
            ((AdView) view).destroy();
        }

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public boolean show() {
        // True means the interstitial was displayed. It is false when no interstitial exists or
        // show() does not succeed.
        return interstitialAd != null && interstitialAd.show();
    }

    /**
     * Only the factory calls this; mActivity must be set before any load because bindLayout reads
     * it.
     */
    private AdFacebook(String key, Bundle extra, final Activity activity, final AdListener2 listener, final int type) {
        super(28, listener);
        mActivity = activity;

        AdLogger.debug(LOG_TAG, "AdFacebook: key = " + key);
        if (!AudienceNetworkAds.isInitialized(activity.getApplication())) {
            // The init result is not inspected, so loading is tried whatever the outcome, unless
            // detach has run first.
            AudienceNetworkAds.buildInitSettings(activity.getApplication())
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult result) {
                            if (!mDetached) {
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
