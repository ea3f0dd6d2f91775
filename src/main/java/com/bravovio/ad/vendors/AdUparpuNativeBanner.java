/*
 * Builds a native banner view from the com.anythink SDK and makes it this instance's view for
 * banner slots. A static block registers a factory that creates instances only for ad type 1. The
 * constructor splits adKey, initializes the SDK, sizes and configures the view, attaches a
 * listener and calls a(null) on the view. The listener forwards load, error, click, close and show
 * to the AdListener2 with slotId, and only logs the auto-refresh events.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.nativead.b.b.d;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;

/**
 * Native-banner variant for ad type 1 only, under vendor key 67; the banner view itself is the ad view.
 */
public class AdUparpuNativeBanner extends BaseAdView2 {
    private static final String logTag = AdLogger.tagFor(AdUparpuNativeBanner.class);

    private static class UparpuNativeBannerFactory extends AdVendor {
        @Override
        public BaseAdView2 createView(int adType, String adKey, Bundle adParam, Activity activity, ViewGroup group, AdListener2 lis) {
            if (accepts(adType)) {
                return new AdUparpuNativeBanner(adType, adKey, activity, lis);
            }
            return null;
        }

        public boolean accepts(int adType) {
            // Any other ad type makes createView return null.
            return adType == 1;
        }
    }

    static {
        // Registered at class init under index 67, the number the constructor passes to super.
        AdManager.registerVendor(AdManager.vendorKeyAt(67), new UparpuNativeBannerFactory());
    }

    private AdUparpuNativeBanner(int adType, String adKey, Activity activity, AdListener2 lis) {
        super(67, lis);

        // do init
        AdLogger.debug(logTag, "AdUparpuNativeBanner: key = " + adKey);

        // adKey must hold "appId,appKey,adUnitId"; fewer parts return early with no view and no
        // listener call.
        String[] keys = adKey.split(",");
        if (keys.length < 3) {
            return;
        }
        String appId = keys[0];
        String appKey = keys[1];
        String adUnitId = keys[2];

        AdLogger.debug(logTag, "AdUparpuNativeBanner: appid = " + appId + " | appkey = " + appKey
                + " | adUnitId = " + adUnitId);

        com.anythink.core.b.c.a(activity.getApplicationContext(), appId, appKey);

        d nativeBannerView = new d(activity);
        com.anythink.nativead.b.b.a_2 bannerConfig = new com.anythink.nativead.b.b.a_2();
        // The config takes the BANNER_SIZE_320x50 constant; the on-screen size comes from the
        // layout params set below.
        bannerConfig.h = com.anythink.nativead.b.b.c.BANNER_SIZE_320x50;
        nativeBannerView.setBannerConfig(bannerConfig);
        nativeBannerView.setUnitId(adUnitId);
        nativeBannerView.setBackgroundColor(Color.WHITE);

        // 250 dp by 40 dp with a 10 dp top margin; at density 3.0 that is 750 by 120 px with a 30
        // px margin.
        FrameLayout.LayoutParams nativeBannerLp = new FrameLayout.LayoutParams(dpToPx(activity, 250), dpToPx(activity, 40));
        nativeBannerLp.topMargin = dpToPx(activity, 10);
        nativeBannerView.setLayoutParams(nativeBannerLp);
        // Assigned before the listener is attached and the view is given null, so view is
        // already set when any callback runs.
        this.view = nativeBannerView;

        com.anythink.nativead.b.b.b bannerListener = new com.anythink.nativead.b.b.b() { //Add listening
            @Override
            public void a() {
                AdLogger.debug(logTag, "onAdLoaded: ");
                if (listener != null) {
                    listener.onAdReceived(slotId);
                }
            }

            @Override
            public void a(String s) {
                AdLogger.debug(logTag, "onAdError: errorMsg = " + s);
                if (listener != null) {
                    listener.onAdFailed(slotId, 0);
                }
            }

            @Override
            public void a(com.anythink.core.b.a_2 adInfo) {
                AdLogger.debug(logTag, "onAdClick: ");
                if (listener != null) {
                    listener.onAdClicked(slotId);
                }
            }

            @Override
            public void b() {
                AdLogger.debug(logTag, "onAdClose: ");
                if (listener != null) {
                    // A close always passes true as the second argument, unlike the rewarded
                    // vendor, which passes its reward state.
                    listener.onAdClosed(slotId, true);
                }
            }

            @Override
            public void b(com.anythink.core.b.a_2 adInfo) {
                AdLogger.debug(logTag, "onAdShow: ");
                if (listener != null) {
                    listener.onAdDisplayed(slotId);
                }
            }

            @Override
            public void c(com.anythink.core.b.a_2 adInfo) {
                AdLogger.debug(logTag, "onAutoRefresh: ");
            }

            @Override
            public void b(String s) {
                AdLogger.debug(logTag, "onAutoRefreshFail: s = " + s);
            }
        };

        nativeBannerView.setAdListener(bannerListener);
        nativeBannerView.a(null);
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 250 dp at density 2.625 is 656.25,
     * then 656.75, giving 656.
     */
    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
