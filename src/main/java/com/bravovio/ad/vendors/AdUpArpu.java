/*
 * Adapts the com.anythink SDK to the ad framework as vendor 61 for two ad types: type 1 builds a
 * banner view and type 5 creates a native ad. The constructor splits adKey into app id, app key
 * and ad unit id, initializes the SDK with the first two, then starts a load. Load, failure, click
 * and display events go to the listener. For native ads, isLoaded and getExtra both test the
 * object returned by nativeAd.a(). bindLayout attaches event callbacks and renders that object
 * into the given container through one of two views, chosen by nativeUiType.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.b.e;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.d;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;

import java.util.HashMap;

public class AdUpArpu extends BaseAdView2 {
    private static final String logTag = AdLogger.tagFor(AdUpArpu.class);
    /**
     * Set only for ad type 5; it stays null for banners and short keys, so isLoaded, getExtra and
     * detach treat such an instance as not loaded.
     */
    private com.anythink.nativead.api.a_2 nativeAd;
    /**
     * -1 means no layout chosen; bindLayout handles 1, 2 and 3, and any other value only logs a
     * warning.
     */
    private int nativeUiType = -1;
    private ATNativeAdView nativeAdView;

    private static class UpArpuFactory extends AdVendor {

        @Override
        public BaseAdView2 createView(int adType, String adKey, Bundle adParam, Activity activity, ViewGroup group, AdListener2 lis) {
            if (accepts(adType)) {
                return new AdUpArpu(adType, adParam, adKey, activity, lis);
            }
            return null;
        }

        public boolean accepts(int adType) {
            // Accepts ad type 1 (banner) and 5 (native); any other type makes createView return
            // null.
            return adType == 1 || adType == 5;
        }
    }

    static {
        AdManager.registerVendor(AdManager.vendorKeyAt(61), new UpArpuFactory());
    }

    /**
     * Type 1 sets view and loads a banner, and type 5 fills nativeUiType and nativeAd; since the
     * factory passes only these two types, no other branch is reached.
     */
    private AdUpArpu(int adType, Bundle adParam, String adKey, Activity activity, AdListener2 lis) {
        super(61, lis);

        // do init
        AdLogger.debug(logTag, "AdUpArpu: key = " + adKey);

        // With fewer than three comma-separated parts the constructor returns before any SDK call,
        // sets no view and calls no listener; extra parts are ignored. Example: "a,b,c" gives
        // appId a, appKey b and unit id c.
        String[] keys = adKey.split(",");
        if (keys.length < 3) {
            return;
        }
        String appId = keys[0];
        String appKey = keys[1];
        String adUnitId = keys[2];

        AdLogger.debug(logTag, "AdUpArpu: appid = " + appId + " | appkey = " + appKey
                + " | adunitId = " + adUnitId);

        com.anythink.core.b.c.a(activity.getApplicationContext(), appId, appKey);

        if (adType == 1) {
            com.anythink.a.b.b banner = new com.anythink.a.b.b(activity);
            this.view = banner;
            // Full width and 50 dp tall; at density 2.0, dpToPx(50) gives 100 px.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 50));
            banner.setLayoutParams(lp);
            //Set placementID;
            banner.setUnitId(adUnitId);
            // Only load, failure, click and display are forwarded; the two auto-refresh callbacks
            // only log.
            banner.setBannerAdListener(new com.anythink.a.b.a_2() {

                @Override
                public void a() {
                    AdLogger.debug(logTag, "onBannerLoaded: ");
                    if (listener != null) {
                        listener.onAdReceived(slotId);
                    }
                }

                @Override
                public void a(e adError) {
                    AdLogger.debug(logTag, "onBannerFailed: code = " + adError.a() + " | desc = " + adError.b() + " | platformCode = " + adError.c() + " | platformMsg = " + adError.d());
                    if (listener != null) {
                        listener.onAdFailed(slotId, 0);
                    }
                }

                @Override
                public void a(com.anythink.core.b.a_2 adInfo) {
                    AdLogger.debug(logTag, "onBannerClicked: ");
                    if (listener != null) {
                        listener.onAdClicked(slotId);
                    }
                }

                @Override
                public void b(com.anythink.core.b.a_2 adInfo) {
                    AdLogger.debug(logTag, "onBannerShow: ");
                    if (listener != null) {
                        listener.onAdDisplayed(slotId);
                    }
                }

                @Override
                public void c(com.anythink.core.b.a_2 adInfo) {
                    AdLogger.debug(logTag, "onBannerAutoRefreshed: ");

                }

                @Override
                public void b(e adError) {
                    AdLogger.debug(logTag, "onBannerAutoRefreshFail: code = " + adError.a() + " | desc = " + adError.b() + " | platformCode = " + adError.c() + " | platformMsg = " + adError.d());
                }
            });

            //Load advertisements;
            banner.a();
        } else if (adType == 5) {
            // Falls back to -1 when the key is absent; adParam itself must be non-null for type 5,
            // or getInt throws.
            nativeUiType = adParam.getInt("NATIVE_UI_TYPE_KEY", -1);
            nativeAd = new com.anythink.nativead.api.a_2(activity, adUnitId, new d() {

                @Override
                public void a() {
                    AdLogger.debug(logTag, "onNativeAdLoaded: ");

                    if (listener != null) {
                        listener.onAdReceived(slotId);
                    }
                }

                @Override
                public void a(e adError) {
                    AdLogger.debug(logTag, "onNativeAdLoadFail: code = " + adError.a() + " | desc = " + adError.b() + " | platformCode = " + adError.c() + " | platformMsg = " + adError.d());

                    if (listener != null) {
                        listener.onAdFailed(slotId, 0);
                    }
                }
            });
            nativeAd.a(new HashMap<String, Object>());
        }
    }

    @Override
    public boolean isLoaded() {
        // True only for a native instance whose nativeAd.a() returns non-null; banner instances
        // always report false.
        return (nativeAd != null && nativeAd.a() != null);
    }

    @Override
    protected Object getExtra() {
        // Returns the same object isLoaded tests, or null when no native ad was created.
        if (nativeAd != null) {
            return nativeAd.a();
        }
        return null;
    }

    @Override
    public void detach() {
        super.detach();
        // Runs after the base detach and only for a loaded native ad; banners and unloaded ads
        // skip it.
        if (isLoaded()) {
            nativeAd.a().a();
        }
    }

    @Override
    protected void bindLayout(FrameLayout adContainer, Object ad) {
        AdLogger.debug(logTag, "fillNativeUi: ");
        // Nothing is bound or rendered until isLoaded is true.
        if (!isLoaded()) {
            return;
        }
        // Impression and click are forwarded as displayed and clicked; the video callbacks only
        // log.
        nativeAd.a().a(new com.anythink.nativead.api.c() {
            @Override
            public void a(ATNativeAdView adView, com.anythink.core.b.a_2 adInfo) {
                AdLogger.debug(logTag, "onAdImpressed: ");
                if (listener != null) {
                    listener.onAdDisplayed(slotId);
                }
            }

            @Override
            public void b(ATNativeAdView adView, com.anythink.core.b.a_2 adInfo) {
                AdLogger.debug(logTag, "onAdClicked: ");
                if (listener != null) {
                    listener.onAdClicked(slotId);
                }
            }

            @Override
            public void a(ATNativeAdView adView) {
                AdLogger.debug(logTag, "onAdVideoStart: ");
            }

            @Override
            public void b(ATNativeAdView adView) {
                AdLogger.debug(logTag, "onAdVideoEnd: ");
            }

            @Override
            public void a(ATNativeAdView adView, int progress) {
                AdLogger.debug(logTag, "onAdVideoProgress: ");
            }
        });
        // Type 1 clears the container first and uses NativeAdSimpleView. Types 2 and 3 share
        // NativeAdTemplateView and add to the container without clearing it, so earlier children
        // stay.
        switch (nativeUiType) {
            case 1:
                adContainer.removeAllViews();
                nativeAdView = new ATNativeAdView(adContainer.getContext());
                NativeAdSimpleView view = new NativeAdSimpleView(adContainer.getContext());
                nativeAd.a().a(nativeAdView, view);
                nativeAdView.setVisibility(View.VISIBLE);
                nativeAd.a().a(nativeAdView);
                adContainer.addView(nativeAdView);
                break;
            case 2:
            case 3:
                nativeAdView = new ATNativeAdView(adContainer.getContext());
                NativeAdTemplateView templateView = new NativeAdTemplateView(adContainer.getContext());
                nativeAd.a().a(nativeAdView, templateView);
                nativeAdView.setVisibility(View.VISIBLE);
                nativeAd.a().a(nativeAdView);
                adContainer.addView(nativeAdView);
                break;
            default:
                AdLogger.warn(logTag, "fillNativeUi: mNativeUiType not support!!!");
                break;
        }
    }

    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 is
        // 26.25, then 26.75, giving 26.
        return (int) (dp * density + 0.5f);
    }
}
