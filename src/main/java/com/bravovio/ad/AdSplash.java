/*
 * Loads a splash ad of view type 4 as soon as the view is attached and gives it a deadline.
 * onAttachedToWindow runs loadAd, which picks a config, takes its timeout, builds the provider and
 * adds its view centred. Only then is timeoutTask posted, so the delay reflects that config. If
 * the ad has not been displayed by then, timeoutTask closes the provider and marks the view
 * failed; onAdDisplayed and detaching cancel it.
 */
package com.bravovio.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravovio.ad.modules.ApiSitesResult;

public class AdSplash  extends BaseAdView{

    private static final String logTag = AdLogger.tagFor(AdSplash.class);

    private boolean isVip;
    /**
     * Defaults to 10 seconds. A config with a timeout above 0 overwrites it in whole seconds, and
     * the new value stays for later attaches.
     */
    private int timeoutMillis = 10000;

    public AdSplash(Context context) {
        this(context, null);
    }

    public AdSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getAdViewType() {
        return 4;
    }

    private void loadAd(){
        if(activity == null){
            return;
        }
        markLoading();
        // Clears views from an earlier attach, so a reattach shows only the new provider.
        removeAllViews();
        ApiSitesResult.TCApiSitesResultVendorConfigItem config;
        if(isVip){
            // The VIP path takes the config at index 0 directly instead of picking one.
            config = AdManager.findItemForKeyById(adKey, 4, 0);
        } else {
            config = AdManager.pickItemForKey(adKey, 4, null);
        }
        if (config == null) {
            Log.i("qx_ad", "AdSplash no available ad vendor");
            markFailed();
            return;
        }
        Log.i("qx_ad", "AdSplash load " + config.vendor);
        if(config.timeout > 0){
            // Example: a timeout of 5 gives 5000 ms.
            timeoutMillis = config.timeout * 1000;
        }
        Bundle bundle = new Bundle();
        if(isVip) {
            bundle.putBoolean("is_vip", isVip);
        }
        bundle.putString("extra_position", getPosition());

        provider = AdManager.getVendorByItem(config).createView(4, config.key, bundle, activity, this, this);
        if(provider != null && provider.getView() != null) {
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

    @Override
    public void onAdClosed(int vendorId, boolean rewarded) {
        AdLogger.debug(logTag, "onAdDismiss: reward = " + rewarded );
        super.onAdClosed(vendorId, rewarded);
    }

    @Override
    public void onAdReceived(int vendorId) {
        Log.i("qx_ad", "AdSplash onReceiveAd " + AdManager.vendorKeyAt(vendorId));
        super.onAdReceived(vendorId);
        markLoaded();
    }

    @Override
    public void onAdDisplayed(int vendorIndex) {
        super.onAdDisplayed(vendorIndex);
        AdLogger.debug(logTag, "onAdShow: " );
        // Once the ad is on screen the deadline no longer applies.
        removeCallbacks(timeoutTask);
    }

    @Override
    public void onAdFailed(int vendorIndex, int errCode) {
        Log.i("qx_ad", "AdSplash onReceiveAdFailed " + AdManager.vendorKeyAt(vendorIndex));
        super.onAdFailed(vendorIndex, errCode);
        markFailed();
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(provider != null){
                provider.close();
            }
            // Also runs for an ad that was received but not yet shown, since only onAdDisplayed
            // and detaching cancel the task.
            markFailed();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdLogger.debug(logTag, "onAttachedToWindow: " );
        loadAd();
        postDelayed(timeoutTask, timeoutMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        AdLogger.debug(logTag, "onDetachedFromWindow: ");
        // Cancelled before releasing, so the task cannot close a provider that has already been
        // released.
        removeCallbacks(timeoutTask);
        releaseProvider();
        super.onDetachedFromWindow();
    }
}
