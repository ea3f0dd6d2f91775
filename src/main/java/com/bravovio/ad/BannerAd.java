/*
 * Banner ad view that picks a vendor through AdManager, has that vendor's provider create a view,
 * and centres it inside this frame. The view stays GONE until an ad is received, the banner has
 * not been hidden, and it is not disabled. When no vendor is pinned by setVendorId, a failure or
 * 10-second timeout releases the provider and tries another vendor. Failed vendors are excluded
 * from the next pick, and it gives up after three attempts. refresh() starts over once AdManager
 * reports the banner interval has elapsed.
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

public class BannerAd extends BaseAdView {
  private final static String TAG = AdLogger.tagFor(BannerAd.class);
  private int videoId = -1;
  /**
   * Treats a missing answer within 10 seconds as a failure of the current vendor, which sends it
   * through the same retry path.
   */
  private Runnable timeoutTask = new Runnable() {
    @Override public void run() {
      Log.i("qx_ad", "AdBanner timeout " + AdManager.vendorKeyAt(AdManager.indexOfItem(vendorConfig)));
      BannerAd.this.onAdFailed(AdManager.indexOfItem(vendorConfig), 0);
    }
  };
  private Runnable showTask = new Runnable() {
    @Override public void run() {
      if (!disabled && adReceived && visible) {
        setVisibility(View.VISIBLE);
      }
    }
  };
  /**
   * Counts attempts. The first and second failures reload, and the third calls markFailed, so at
   * most three loads happen until refresh() resets the count.
   */
  private Runnable failTask = new Runnable() {
    @Override public void run() {
      releaseProvider();
      removeAllViews();
      if (activity != null) {
        retryCount++;
        if (retryCount < 3) {
          loadAd();
        } else {
          markFailed();
        }
      }
    }
  };
  private String vendorId;
  private boolean bigBanner;
  private int retryCount = 0;
  private boolean disabled = false;
  private boolean attached = false;
  private boolean adReceived = false;
  private boolean visible = true;

  public BannerAd(Context context) {
    this(context, null);
  }

  public BannerAd(Context context, AttributeSet attrs) {
    super(context, attrs);
    setVisibility(GONE);
  }

  public BannerAd setVendorId(String vendorId) {
    this.vendorId = vendorId;
    return this;
  }

  @Override protected int getAdViewType() {
    return 1;
  }

  /**
   * Requires an Activity context, attachment to a window, and the view not being disabled. The
   * first call moves the load state from idle to loading, and later calls leave it unchanged.
   */
  private void loadAd() {
    if (activity == null || !attached || disabled) {
      return;
    }
    markLoading();
    removeAllViews();

    // A vendorId that AdManager recognizes pins the banner to that vendor. Otherwise any vendor
    // for adKey that is not in failedVendors may be chosen.
    int vendor = AdManager.indexOfVendorKey(vendorId);
    if (vendor < 0) {
      vendorConfig = AdManager.pickItemForKey(adKey, 1, failedVendors);
    } else {
      vendorConfig = AdManager.findItemForKeyById(adKey, 1, vendor);
    }
    if (vendorConfig == null) {
      Log.i("qx_ad", "AdBanner no available ad vendor");
      markFailed();
      return;
    }

    Log.i("qx_ad", "AdBanner load " + vendorConfig.vendor);
    adReceived = false;
    Bundle bundle = new Bundle();
    bundle.putInt("video_id", videoId);
    bundle.putString("extra_position", getPosition());
    bundle.putBoolean("extra_big_banner", bigBanner);
    // This view is passed as the provider's parent and listener, so the provider's callbacks
    // arrive in the overrides below.
    provider = AdManager.getVendorByItem(vendorConfig).createView(1, vendorConfig.key,
        bundle, activity, this, this);
    if (provider != null && provider.getView() != null) {
      View providerView = provider.getView();
      ViewGroup.LayoutParams params = providerView.getLayoutParams();
      // Layout params that are not FrameLayout params are replaced with WRAP_CONTENT ones, so
      // gravity can centre the provider view.
      if (params == null || !(params instanceof FrameLayout.LayoutParams)) {
        params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
      addView(providerView, params);
    }

    // if ad not receive or fail after 10 seconds, fail this request
    removeCallbacks(timeoutTask);
    postDelayed(timeoutTask, 10000);
  }

  public void hide() {
    visible = false;
    setVisibility(GONE);
  }

  public void release() {
    if (provider != null) {
      releaseProvider();
    }
    if (failedVendors != null) {
      failedVendors.clear();
    }
  }

  /**
   * Called when the screen comes back: once the banner interval has passed since the last banner
   * was received, the next ad is loaded, with every vendor allowed again.
   */
  public void refresh() {
    if (activity == null || disabled || !AdManager.isIntervalElapsed(activity, adKey, 1)) {
      return;
    }
    releaseProvider();
    retryCount = 0;
    if (failedVendors != null) {
      failedVendors.clear();
    }
    loadAd();
  }

  public BannerAd setVideoId(int videoId) {
    this.videoId = videoId;
    return this;
  }

  public void show() {
    visible = true;
    if (!disabled && adReceived) {
      setVisibility(VISIBLE);
    }
  }

  @Override public void onAdReceived(int vendor) {
    Log.i("qx_ad", "AdBanner onReceiveAd " + AdManager.vendorKeyAt(vendor));
    removeCallbacks(timeoutTask);
    super.onAdReceived(vendor);
    adReceived = true;
    // The time refresh() measures the banner interval from.
    AdManager.recordShowTime(activity, adKey, 1);
    // Posting defers the visibility change until after the provider's callback returns.
    post(showTask);
    markLoaded();
  }

  @Override public void onAdFailed(int vendor, int errorCode) {
    Log.i("qx_ad", "AdBanner onReceiveAdFailed " + AdManager.vendorKeyAt(vendor));
    super.onAdFailed(vendor, errorCode);
    // Only a failure from the vendor currently loading triggers a retry. Others are still
    // forwarded through super.
    if (vendor == AdManager.indexOfItem(vendorConfig)) {
      removeCallbacks(timeoutTask);
      adReceived = false;
      addFailedVendor(vendorConfig);
      // A pinned vendor is never retried, so a failed pinned banner simply stays hidden.
      if (AdManager.indexOfVendorKey(vendorId) < 0) {
        // Posted rather than run directly, so the provider is released after its own callback
        // returns.
        post(failTask);
      }
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    // Loading starts here, so an unattached banner never requests an ad.
    loadAd();
    AdLogger.debug(TAG, "onAttachedToWindow: ");
  }

  @Override protected void onDetachedFromWindow() {
    removeCallbacks(timeoutTask);
    releaseProvider();
    attached = false;
    super.onDetachedFromWindow();
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
    if (disabled) {
      setVisibility(GONE);
      releaseProvider();
    } else {
      // Re-enabling reloads only if an ad had already been received and the banner is not hidden.
      // Otherwise it stays empty until refresh().
      if (adReceived && visible) {
        setVisibility(VISIBLE);
        loadAd();
      }
    }
  }
}
