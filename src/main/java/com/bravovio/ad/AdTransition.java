/*
 * Loads a transition ad of view type 8 when the view is attached, and closes the provider if a
 * timeout runs out. loadAd picks a config by view type alone, with no ad key, reads its timeout
 * and adds the provider's view centred. onAttachedToWindow posts the timeout after loading, so it
 * uses that value. Unlike the splash, the timeout does not mark the view failed, and this class
 * cancels it only on detach.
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

public class AdTransition extends BaseAdView{

    private boolean isVip;
    /**
     * Ten seconds unless a config sets a positive timeout in seconds; for example, 8 becomes 8000
     * ms.
     */
    private int timeoutMillis = 10000;

    public AdTransition(Context context) {
        this(context, null);
    }

    public AdTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getAdViewType() {
        return 8;
    }

    private void loadAd(){
        if(activity == null){
            return;
        }
        markLoading();
        removeAllViews();
        ApiSitesResult.TCApiSitesResultVendorConfigItem config;
        if(isVip){
            // The VIP path fetches the config at index 0 for type 8 rather than picking one.
            config = AdManager.findItem(8, 0);
        } else {
            config = AdManager.pickVendorItem(8, null);
        }
        if (config == null) {
            Log.i("qx_ad", "AdTransition no available ad vendor");
            markFailed();
            return;
        }
        Log.i("qx_ad", "AdTransition load " + config.vendor);
        if(config.timeout > 0){
            timeoutMillis = config.timeout * 1000;
        }
        Bundle bundle = new Bundle();
        if(isVip) {
            bundle.putBoolean("is_vip", isVip);
        }

        provider = AdManager.getVendorByItem(config).createView(8, config.key, bundle, activity, this, this);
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
    public void onAdReceived(int vendorId) {
        Log.i("qx_ad", "AdTransition onReceiveAd " + AdManager.vendorKeyAt(vendorId));
        super.onAdReceived(vendorId);
        markLoaded();
    }

    @Override
    public void onAdFailed(int vendorIndex, int errCode) {
        Log.i("qx_ad", "AdTransition onReceiveAdFailed " + AdManager.vendorKeyAt(vendorIndex));
        super.onAdFailed(vendorIndex, errCode);
        markFailed();
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Closes the provider even after a successful display, since nothing in this class
            // cancels the task on show.
            if(provider != null){
                provider.close();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadAd();
        postDelayed(timeoutTask, timeoutMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancel first, so the timeout cannot reach a released provider.
        removeCallbacks(timeoutTask);
        releaseProvider();
        super.onDetachedFromWindow();
    }
}
