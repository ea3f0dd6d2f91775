/*
 * Builds a native content ad banner and registers its factory with the ad manager as soon as the
 * class loads. The constructor inflates the ad layout, wraps it in a centering view group that
 * starts hidden, and starts an asynchronous load. When a content ad arrives it is bound to the
 * layout's text and image views, made visible and reported as received. Failures, closes and
 * leaving the app reach the listener through one shared AdListener. The first measure pass with a
 * positive height reports the ad as displayed, once per instance.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;
import com.bravovio.ad.admob.R;

import java.util.List;

/**
 * Registered under key 49 when the class is loaded. The factory builds an ad only for type 1.
 */
public class AdMobNativeBanner extends BaseAdView2 {
    static {
        // Runs in the static initializer, so the vendor is only available to the manager after
        // this class has been loaded.
        AdManager.registerVendor(AdManager.vendorKeyAt(49), new NativeBannerFactory());
    }

    /**
     * Guards onAdDisplayed so it fires at most once, even though onMeasure runs many times.
     */
    private boolean sizeReported;

    /**
     * Any type other than 1 leaves view unset and loads nothing; the factory only passes type 1.
     */
    private AdMobNativeBanner(int type, String placement, Activity activity, AdListener2 callback) {
        super(49, callback);
        if (type == 1) {
            final NativeContentAdView adView =
                    (NativeContentAdView) LayoutInflater.from(activity).inflate(R.layout.layout_admob_native_banner,
                            null);
            view = new NativeBannerView(activity, adView);
            // Stays hidden until an ad has been bound, so the empty layout is never shown.
            view.setVisibility(View.GONE);
            // Only the content-ad format is requested; the ad goes to the inline listener and all
            // other events go to adListener.
            AdLoader adLoader = new AdLoader.Builder(activity, placement)
                    .forContentAd(
                            new NativeContentAd.OnContentAdLoadedListener() {
                                @Override
                                public void onContentAdLoaded(NativeContentAd ad) {
                                    // Binds the assets before the view becomes visible.
                                    populateAd(ad, adView);
                                    view.setVisibility(View.VISIBLE);
                                    if (AdMobNativeBanner.this.listener != null)
                                        AdMobNativeBanner.this.listener.onAdReceived(slotId);
                                }
                            }).
                            withAdListener(adListener).
                            build();
            // The load starts inside the constructor, so callbacks can arrive any time after
            // construction.
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Instance field initializers run after super() and before the constructor body, so this field
     * is already assigned when the constructor passes it to withAdListener.
     */
    private AdListener adListener = new AdListener() {
        // Receipt is reported from onContentAdLoaded instead.
        @Override
        public void onAdLoaded() { }

        @Override
        public void onAdClosed() {
            if (listener != null)
                listener.onAdClosed(slotId, true);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (listener != null)
                listener.onAdFailed(slotId, errorCode);
        }

        // Leaving the app is reported as a click.
        @Override
        public void onAdLeftApplication() {
            if (listener != null)
                listener.onAdClicked(slotId);
        }

        // Display is reported from the first measure with height instead.
        @Override
        public void onAdOpened() { }
    };

    /**
     * Registers each asset view with the ad view, then fills it; the casts require these layout
     * ids to be TextViews and an ImageView.
     */
    private void populateAd(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

        ((TextView)adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView)adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        // Only the first image is used; with no images the image view is left unchanged.
        if (images.size() > 0) {
            ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }
        // Attaches the ad after all asset views are registered and filled.
        adView.setNativeAd(nativeContentAd);
    }

    private static class NativeBannerFactory extends AdVendor {
        public boolean isSupported(int type) {
            return (type == 1);
        }

        @Override
        public BaseAdView2 createView(int type, String placement, Bundle desc, Activity activity, ViewGroup root,
                               AdListener2 callback) {
            // Unsupported types get null rather than an ad.
            return isSupported(type) ?
                    new AdMobNativeBanner(type, placement, activity, callback) :
                    null;
        }
    }

    // Centers the fixed-width native ad view inside the available width.
    private class NativeBannerView extends ViewGroup {
        NativeContentAdView adView;
        int bannerWidth;
        int measuredWidth;
        int measuredHeight;

        public NativeBannerView(Context context, NativeContentAdView view) {
            super(context);
            // Fixed banner width in pixels, read from a dimension resource.
            bannerWidth = getResources().getDimensionPixelOffset(R.dimen.native_banner_width);
            adView = view;
            addView(view);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers by offsetting: with bannerWidth 320 and width 360, extraLeft = -20 and the
            // child is laid out at 20..340; with width 300, extraLeft = 10 and it spans -10..310,
            // overhanging both sides equally.
            int extraLeft = (bannerWidth - measuredWidth) / 2;
            adView.layout(-extraLeft, 0, extraLeft + measuredWidth, measuredHeight);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The child is always measured at exactly bannerWidth, with the parent's height spec
            // passed through.
            adView.measure(MeasureSpec.makeMeasureSpec(bannerWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            // Own width takes the spec size whatever the spec mode.
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredHeight = adView.getMeasuredHeight();
            setMeasuredDimension(measuredWidth, measuredHeight);
            // The first pass that yields a height counts as the ad being displayed.
            if (measuredHeight > 0 && !sizeReported) {
                sizeReported = true;
                if (listener != null)
                    listener.onAdDisplayed(slotId);
            }
        }
    }
}
