/*
 * Serves this vendor's banner, interstitial, splash and native ads. The constructor picks a media
 * view for ad types 1, 3 and 4 or 8, or for type 5 requests one native item from AdStore. A static
 * block registers one lazily built factory with AdManager, and the private constructor is reached
 * through that factory's createView. A successful native request stores the item in nativeData and
 * nativeInfo and calls onAdReceived; any other outcome calls onAdFailed with code 0. bindLayout
 * later draws nativeData into a container in one of two layouts chosen by nativeUiType, and
 * isLoaded and getExtra read the same field.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;
import com.bravovio.ad.AdEntranceViewIds;
import com.bravovio.ad.AdInterstitialResources;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdNativeInfo;
import com.bravovio.ad.AdStore;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;
import com.bravovio.ad.LayoutResIds;
import com.bravovio.ad.media.AdBannerView;
import com.bravovio.ad.media.AdInterstitialView;
import com.bravovio.ad.media.SplashView;
import com.bravovio.ad.modules.ApiNativeAdsResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

public class AdQxun extends BaseAdView2 {

    private static final String TAG = AdLogger.tagFor(AdQxun.class);
    /**
     * Built by the first getFactory call, which the static block below makes, and returned by
     * every later call.
     */
    private static AdVendor factory;

    public static AdVendor getFactory() {
        if (factory == null) {
            factory = new AdQxunFactory();
        }
        return factory;
    }

    // Registers this vendor's factory with the ad manager.
    static {
        // Runs once when the class is initialized, so AdManager knows this vendor only after
        // something has loaded AdQxun.
        AdManager.registerVendor(AdManager.vendorKeyAt(0), getFactory());
    }

    /**
     * Set once in the constructor; native requests are made with it and the click handlers start
     * their intent from it.
     */
    private Activity activity;

    /**
     * The vendor key given to createView, passed unchanged to every media view and native request.
     */
    private String key;

    /**
     * The latest successfully received native item: null until a request succeeds, and a later
     * failed request leaves it as it was.
     */
    private ApiNativeAdsResult.Data nativeData;
    /**
     * Filled from the same item as nativeData, with id, image and name stored as adId, iconUrl and
     * title.
     */
    private AdNativeInfo nativeInfo;
    /**
     * Stays -1 unless the native ad type 5 reads NATIVE_UI_TYPE_KEY. bindLayout draws only for
     * 1000 (or 1) and 1001.
     */
    private int nativeUiType = -1;

    @Override
    public void onCreate(Bundle extras) {
        // These are the same filter extras the type 5 branch of the constructor reads, so each
        // call starts a fresh request whatever adType was; the last successful response decides
        // nativeData.
        String typeStr = getStringArg(extras, "type");
        String orderStr = getStringArg(extras, "order");
        String tagStr = getStringArg(extras, "tag");
        String areaStr = getStringArg(extras, "area");
        String yearStr = getStringArg(extras, "year");
        String extraPosition = getStringArg(extras, "extra_position");
        // activity and key come from the constructor, so this relies on the constructor having run
        // first.
        AdStore.requestNativeAds(activity, key, typeStr, orderStr, tagStr, areaStr, yearStr, extraPosition, new ResultListener() {
            @Override
            public void onResult(ResponseData data) {
                // A null response, a payload of another type or a null result.data all fall
                // through to onAdFailed with error code 0.
                if (data != null && data.data instanceof ApiNativeAdsResult) {
                    ApiNativeAdsResult result = (ApiNativeAdsResult) data.data;
                    ApiNativeAdsResult.Data itemData = result.data;
                    if (itemData != null) {
                        nativeInfo = new AdNativeInfo();
                        nativeInfo.adId = itemData.id;
                        nativeInfo.iconUrl = itemData.image;
                        nativeInfo.title = itemData.name;
                        nativeInfo.description = itemData.description;
                        nativeInfo.score = itemData.score;
                        nativeInfo.clickUrl = itemData.clickUrl;
                        nativeInfo.width = itemData.width;
                        nativeInfo.height = itemData.height;
                        nativeInfo.position = itemData.position;
                        nativeInfo.isBrand = itemData.isBrand;
                        nativeInfo.showAdLabel = itemData.isAd;
                        // nativeData is set before onAdReceived so that getExtra, bindLayout and
                        // isLoaded already see the new ad inside the callback.
                        nativeData = itemData;
                        if (listener != null) {
                            listener.onAdReceived(slotId);
                        }
                        // Returning here keeps the failure report below from also firing for a
                        // received ad.
                        return;
                    }
                }
                if (listener != null) {
                    listener.onAdFailed(slotId, 0);
                }
            }
        });
    }

    /**
     * Shows a loaded interstitial and returns true. Banner, splash and native ads are not shown
     * here and report false.
     */
    @Override
    public boolean show() {
        // isLoaded is checked first, so an interstitial whose load has not finished is not shown
        // and show returns false.
        if (view instanceof AdInterstitialView && ((AdInterstitialView) view).isLoaded()) {
            ((AdInterstitialView) view).show();
            return true;
        }

        return false;
    }

    /**
     * The data argument only has to be an ApiNativeAdsResult.Data; the shown content always comes
     * from nativeData. If nativeData is null or nativeUiType is none of 1000, 1 and 1001, adLayout is
     * left as it was.
     */
    @Override
    protected void bindLayout(final FrameLayout adLayout, Object data) {
        if (!(data instanceof ApiNativeAdsResult.Data)) {
            return;
        }
        if (nativeData == null) {
            return;
        }
        AdLogger.debug(TAG, "fillNativeUi: type = " + nativeUiType + " data = " + nativeData.toString());
        // The reader asks for UI type 1, the type the other vendors draw as their simple native
        // view: the house ad draws it with its primary layout.
        if (nativeUiType == 1000 || nativeUiType == 1) {
            // Existing children are removed first so that a repeated bind replaces the ad instead
            // of stacking a second view.
            adLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(adLayout.getContext());
            // With a null parent, layout parameters on the layout's root are ignored; addView
            // below then gives it the FrameLayout defaults, which fill the container.
            View nativeLayout = inflater.inflate(LayoutResIds.nativePrimaryLayout, null);
            TextView name = (TextView) nativeLayout.findViewById(AdEntranceViewIds.title);
            TextView desc = (TextView) nativeLayout.findViewById(AdEntranceViewIds.description);
            TextView cta = (TextView) nativeLayout.findViewById(AdEntranceViewIds.actionButton);
            TextView adTitleView = (TextView) nativeLayout.findViewById(AdEntranceViewIds.adLabel);
            // Label, background, title, description and button colors all come from the
            // interstitial color resources.
            adTitleView.setTextColor(nativeLayout.getResources().getColor(AdInterstitialResources.adLabelColor));
            int bgColor = nativeLayout.getResources().getColor(AdInterstitialResources.backgroundColor);
            int titleColor = nativeLayout.getResources().getColor(AdInterstitialResources.titleColor);
            int descColor = nativeLayout.getResources().getColor(AdInterstitialResources.descriptionColor);
            int ctaColor = nativeLayout.getResources().getColor(AdInterstitialResources.actionColor);
            nativeLayout.setBackgroundColor(bgColor);
            name.setTextColor(titleColor);
            desc.setTextColor(descColor);
            cta.setTextColor(ctaColor);
            ImageView icon = (ImageView) nativeLayout.findViewById(AdEntranceViewIds.icon);
            ImageLoader.display(nativeData.image, icon, 0);
            ImageView adStar = (ImageView) nativeLayout.findViewById(AdEntranceViewIds.star);
            // Only this primary layout looks up and hides the star view; the secondary branch
            // leaves it as the layout declares it.
            adStar.setVisibility(View.GONE);

            name.setText(nativeData.name);
            desc.setText(nativeData.description);
            // The button text comes from titleForClickButton, a field that nativeInfo does not
            // copy.
            cta.setText(nativeData.titleForClickButton);
            // Only the action button gets a click listener here.
            cta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nativeData is read when the tap happens, not when the layout was bound, so a
                    // newer ad received in between supplies the URL while the shown text stays the
                    // old one.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeData.clickUrl));
                    // Without an explicit task, the viewer app would be stacked into this
                    // activity's task; this flag starts it in its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no app can handle the URL, the exception is swallowed and the ad is still
                    // reported as a click below.
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    if (listener != null) {
                        listener.onAdClicked(slotId);
                    }
                }
            });
            adLayout.addView(nativeLayout);
        } else if (nativeUiType == 1001) {
            adLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(adLayout.getContext());
            View nativeLayout = inflater.inflate(LayoutResIds.nativeSecondaryLayout, null);
            TextView name = (TextView) nativeLayout.findViewById(AdEntranceViewIds.title);
            TextView desc = (TextView) nativeLayout.findViewById(AdEntranceViewIds.description);
            TextView cta = (TextView) nativeLayout.findViewById(AdEntranceViewIds.actionButton);
            TextView adTitleView = (TextView) nativeLayout.findViewById(AdEntranceViewIds.adLabel);
            adTitleView.setTextColor(nativeLayout.getResources().getColor(AdInterstitialResources.adLabelColor));
            int bgColor = nativeLayout.getResources().getColor(AdInterstitialResources.backgroundColor);
            int titleColor = nativeLayout.getResources().getColor(AdInterstitialResources.titleColor);
            int descColor = nativeLayout.getResources().getColor(AdInterstitialResources.descriptionColor);
            int ctaColor = nativeLayout.getResources().getColor(AdInterstitialResources.actionColor);
            nativeLayout.setBackgroundColor(bgColor);
            name.setTextColor(titleColor);
            desc.setTextColor(descColor);
            cta.setTextColor(ctaColor);
            ImageView icon = (ImageView) nativeLayout.findViewById(AdEntranceViewIds.icon);
            ImageLoader.display(nativeData.image, icon, 0);
            name.setText(nativeData.name);
            desc.setText(nativeData.description);
            cta.setText(nativeData.titleForClickButton);
            cta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeData.clickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    if (listener != null) {
                        listener.onAdClicked(slotId);
                    }
                }
            });
            adLayout.addView(nativeLayout);
        }
    }

    @Override
    public boolean isLoaded() {
        // && binds tighter than ||, so this is "interstitial view loaded" or "native item
        // present"; a banner or splash view counts as loaded only if a native request has also
        // succeeded.
        return view instanceof AdInterstitialView && ((AdInterstitialView) view).isLoaded() || nativeData != null;
    }

    @Override
    protected Object getExtra() {
        // Null until a native request succeeds, afterwards the latest successful item.
        return nativeData;
    }

    private static class AdQxunFactory extends AdVendor {
        @Override
        public BaseAdView2 createView(int adType, String key, Bundle extras, Activity activity, ViewGroup container, AdListener2 listener) {
            // The container is ignored and every adType gets an instance; types other than 1, 3,
            // 4, 5 and 8 get one with no view and no request from the constructor.
            return new AdQxun(adType, key, extras, activity, listener);
        }
    }

    private AdQxun(int adType, String key, Bundle extras, Activity activity, AdListener2 listener) {
        super(0, listener);

        AdLogger.debug(TAG, "AdQxun: key = " + key + " | type = " + adType);

        this.activity = activity;
        this.key = key;

        // extra_position is read once for every type and handed to whichever view or request is
        // built.
        String extraPosition = getStringArg(extras, "extra_position");
        // Type 1 builds a banner; video_id defaults to -1 when absent.
        if (adType == 1) {
            int videoId = getIntArg(extras, "video_id", -1);
            AdBannerView v = new AdBannerView(activity, key, videoId, extraPosition);
            v.setAdListener(listener);
            view = v;
        } else if (adType == 3) {
            int videoId = getIntArg(extras, "video_id", -1);
            // The interstitial's close button stays enabled unless close_btn_enable is given as
            // false.
            boolean closeEnabled = getBooleanArg(extras, "close_btn_enable", true);
            AdInterstitialView v = new AdInterstitialView(activity, key, videoId, extraPosition);
            v.setCloseBtnEnable(closeEnabled);
            v.setAdListener(listener);
            view = v;
        } else if (adType == 4 || adType == 8) {
            boolean isVip = getBooleanArg(extras, "is_vip", false);
            SplashView v = new SplashView(activity, key, isVip, extraPosition);
            v.setAdListener(listener);
            view = v;
        } else if (adType == 5) {
            // Read straight from extras with -1 as default, so a missing key makes bindLayout draw
            // nothing.
            nativeUiType = extras.getInt("NATIVE_UI_TYPE_KEY", -1);
            String typeStr = getStringArg(extras, "type");
            String orderStr = getStringArg(extras, "order");
            String tagStr = getStringArg(extras, "tag");
            String areaStr = getStringArg(extras, "area");
            String yearStr = getStringArg(extras, "year");
            // Same request and result handling as onCreate; a success here and a later success
            // there each call onAdReceived.
            AdStore.requestNativeAds(activity, key, typeStr, orderStr, tagStr, areaStr, yearStr, extraPosition, new ResultListener() {
                @Override
                public void onResult(ResponseData data) {
                    if (data != null && data.data instanceof ApiNativeAdsResult) {
                        ApiNativeAdsResult result = (ApiNativeAdsResult) data.data;
                        ApiNativeAdsResult.Data itemData = result.data;
                        if (itemData != null) {
                            AdLogger.debug(TAG, "onDataLoadFinished: " + itemData.toString());
                            nativeInfo = new AdNativeInfo();
                            nativeInfo.adId = itemData.id;
                            nativeInfo.iconUrl = itemData.image;
                            nativeInfo.title = itemData.name;
                            nativeInfo.description = itemData.description;
                            nativeInfo.score = itemData.score;
                            nativeInfo.clickUrl = itemData.clickUrl;
                            nativeInfo.width = itemData.width;
                            nativeInfo.height = itemData.height;
                            nativeInfo.position = itemData.position;
                            nativeInfo.isBrand = itemData.isBrand;
                            nativeData = itemData;
                            if (AdQxun.this.listener != null) {
                                AdQxun.this.listener.onAdReceived(slotId);
                            }
                            return;
                        }
                    }
                    if (AdQxun.this.listener != null) {
                        AdQxun.this.listener.onAdFailed(slotId, 0);
                    }
                }
            });
        }
    }
}
