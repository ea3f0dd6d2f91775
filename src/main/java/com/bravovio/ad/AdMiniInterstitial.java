/*
 * Hosts a mini interstitial ad of view type 7 that stays hidden until it is shown. loadIfAllowed
 * checks the shared show interval, marks the view loading and asks AdManager for a vendor config,
 * passing the failedVendors list. The chosen vendor then creates the provider, with this view
 * passed for both of the last two arguments. When the provider reports failure, refreshTask
 * releases it, picks again and attaches the new view, and this stops once no config comes back,
 * which marks the view failed.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class AdMiniInterstitial extends BaseAdView{

    public AdMiniInterstitial(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /**
     * Replaces any child with the provider's view, centred. An existing FrameLayout params object
     * is reused and its gravity overwritten, and any other params type is swapped for wrap-content
     * params. Does nothing while the view has no activity.
     */
    private void attachAdView(){
        if(activity == null){
            return;
        }
        removeAllViews();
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

    /**
     * Queued with post, so the rebuild runs after onAdFailed has returned rather than inside the
     * failing provider's callback.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            releaseProvider();
            if(activity != null){
                loadAd();
                attachAdView();
            }
        }
    };

    private void loadAd(){
        vendorConfig = AdManager.pickVendorItem(7, failedVendors);
        if(vendorConfig != null) {
            Log.i("qx_ad", "AdMiniInterstitial init " + vendorConfig.vendor);
            provider = AdManager.getVendorByItem(vendorConfig)
                    .createView(7, vendorConfig.key, null, activity, this, this);
        } else {
            Log.i("qx_ad", "AdMiniInterstitial no available ad vendor");
            markFailed();
        }
    }

    /**
     * 如果已经加载好了，就显示出来
     * @return 是否显示成功
     */
    public boolean showIfReady(){
        // Visibility changes only when the provider shows the ad. A false return leaves the view
        // hidden.
        if(provider != null && provider.show()){
            setVisibility(View.VISIBLE);
            AdManager.recordShowTime(activity, null, 7);
            return true;
        }
        return false;
    }

    @Override
    protected int getAdViewType() {
        return 7;
    }

    @Override
    public void onAdReceived(int vendorId) {
        Log.i("qx_ad", "AdMiniInterstitial onReceiveAd " + AdManager.vendorKeyAt(vendorId));
        super.onAdReceived(vendorId);
        markLoaded();
    }

    @Override
    public void onAdFailed(int vendorIndex, int errCode) {
        Log.i("qx_ad", "AdMiniInterstitial onReceiveAdFailed " + AdManager.vendorKeyAt(vendorIndex));
        super.onAdFailed(vendorIndex, errCode);
        // The vendor is added before refreshTask is posted, so the list handed to pickVendorItem
        // on the retry already contains it.
        addFailedVendor(vendorConfig);
        post(refreshTask);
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
     * True as soon as a provider exists, even before it has reported a loaded ad.
     */
    public boolean hasAd() {
        return provider != null;
    }

    public void loadIfAllowed() {
        if(AdManager.isIntervalElapsed(activity, null, 7)) {
            markLoading();
            loadAd();
        }
    }
}
