/*
 * Shows a full-screen pre-roll ad of view type 3 ahead of a video. load runs loadWithCheck(true),
 * which refuses to load without a preferred vendor until AdManager reports that the type's
 * interval has passed, and tells the listener onAdFailed(-1, -1) instead. loadVendor picks a
 * config, packs the video and skip settings into a Bundle and has a vendor create the provider. A
 * failure marks the view failed with no retry. The provider's view is added only in
 * onAttachedToWindow, so load has to run before the view is attached for the ad to show.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class AdPreCinema extends BaseAdView{

    /**
     * When non-empty it skips the interval check, and when AdManager finds its index it replaces
     * picking.
     */
    private String preferredVendor;
    private int videoId = -1;
    private int videoDuration = -1;
    private boolean canSkip = false;
    private String skipString;
    private int skipTextNormalSize = -1;
    private int skipTextSmallSize = -1;

    public AdPreCinema(Context context) {
        super(context);
        setVisibility(View.VISIBLE);
    }

    @Override
    protected int getAdViewType() {
        return 3;
    }

    private void loadVendor() {
        int index = AdManager.indexOfVendorKey(preferredVendor);
        if (index >= 0) {
            vendorConfig = AdManager.findItemForKeyById(adKey, 3, index);
        } else {
            // No failed list is passed, since this view does not retry after a failure.
            vendorConfig = AdManager.pickItemForKeyWithFlags(adKey, 3, null, 16);
        }
        if (vendorConfig != null) {
            Log.i("qx_ad", "AdPreCinema init " + vendorConfig.vendor);
            Bundle bundle = new Bundle();
            bundle.putInt("video_id", videoId);
            bundle.putInt("video_duration", videoDuration);
            bundle.putString("skip_string", skipString);
            bundle.putBoolean("can_skip", canSkip);
            bundle.putString("extra_position", getPosition());
            bundle.putInt("skip_text_normal_size", skipTextNormalSize);
            bundle.putInt("skip_text_small_size", skipTextSmallSize);
            // Names ending in -vast-pre go to vendor index 31 with the suffix cut off. The suffix
            // is 9 characters, so abc-vast-pre becomes abc in vast_vendor.
            if (vendorConfig.vendor.endsWith("-vast-pre")) {
                String vendor = vendorConfig.vendor;
                bundle.putString("vast_vendor", vendor.substring(0, vendor.length() - 9));
                provider = AdManager.getVendorByIndex(31).createView(3, vendorConfig.key, bundle, activity, this, this);
            } else if (vendorConfig.vendor.endsWith("-ima-pre")) {
                String vendor = vendorConfig.vendor;
                bundle.putString("vast_vendor", vendor.substring(0, vendor.length() - 8));
                provider = AdManager.getVendorByIndex(38).createView(3, vendorConfig.key, bundle, activity, this, this);
            } else {
                provider = AdManager.getVendorByItem(vendorConfig).createView(3, vendorConfig.key, bundle, activity, this, this);
            }
        } else {
            Log.i("qx_ad", "AdPreCinema no available ad vendor");
            markFailed();
            // With no vendor at all, the listener gets -1 for both the vendor index and the error
            // code, the same values used when the interval check blocks the load.
            if(getListener() != null){
                getListener().onAdFailed(-1, -1);
            }
        }
    }

    private void attachAdView(){
        if(activity == null){
            return;
        }
        removeAllViews();
        if(provider != null && provider.getView() != null) {
            Log.i("qx_ad", "AdPreCinema load " + vendorConfig.vendor);
            View view = provider.getView();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            FrameLayout.LayoutParams params;
            if(layoutParams != null && layoutParams instanceof FrameLayout.LayoutParams){
                params = (FrameLayout.LayoutParams) layoutParams;
            } else {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.gravity = Gravity.CENTER;
            addView(view, params);
        }
    }

    public AdPreCinema setPreferredVendor(String preferredVendor) {
        this.preferredVendor = preferredVendor;
        return this;
    }

    public AdPreCinema setVideoId(int videoId) {
        this.videoId = videoId;
        return this;
    }

    @Override
    public void onAdReceived(int vendorId) {
        Log.i("qx_ad", "AdPreCinema onReceiveAd " + AdManager.vendorKeyAt(vendorId));
        super.onAdReceived(vendorId);
        markLoaded();
    }

    @Override
    public void onAdFailed(int vendorIndex, int errCode) {
        Log.i("qx_ad", "AdPreCinema onReceiveAdFailed " + AdManager.vendorKeyAt(vendorIndex));
        super.onAdFailed(vendorIndex, errCode);
        markFailed();
    }

    @Override
    protected boolean isFullscreen() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachAdView();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseProvider();
        super.onDetachedFromWindow();
    }

    public void load() {
        loadWithCheck(true);
    }

    /**
     * Passing false skips the interval check even without a preferred vendor.
     */
    public void loadWithCheck(boolean checkTime) {
        if (TextUtils.isEmpty(preferredVendor) && checkTime && !AdManager.isIntervalElapsed(activity, null, 3)) {
            if(getListener() != null){
                getListener().onAdFailed(-1, -1);
            }
        } else {
            markLoading();
            loadVendor();
        }
    }

    /**
     * Clicks on this view are handed to the provider's view when it has one, so the ad receives
     * them.
     */
    @Override
    public boolean performClick() {
        if(provider != null){
            View view = provider.view;
            if(view != null){
                return view.performClick();
            }
        }
        return super.performClick();
    }

    public void destroyAd() {
        if(provider != null){
            provider.close();
        }
    }

    /**
     * Reports only that a provider exists, not that its ad loaded.
     */
    public boolean hasAd() {
        return provider != null;
    }
}
