/*
 * Base FrameLayout for ad views that wraps a vendor provider view. It forwards activity lifecycle
 * and permission callbacks to the provider. It also acts as the provider's listener, passing each
 * event to an optional outer listener and recording the first receive, first click, first show and
 * failures in AdStore. A load-state machine records the loading, loaded and failed transitions in
 * AdStore once each per instance.
 */
package com.bravovio.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.bravovio.ad.modules.ApiSitesResult;

import java.util.ArrayList;

public abstract class BaseAdView extends FrameLayout implements AdListener2 {
  /**
   * Stays null unless the view was created with an Activity context, and subclasses check it
   * before loading.
   */
  protected Activity activity;
  protected String adKey;
  protected ApiSitesResult.TCApiSitesResultVendorConfigItem vendorConfig;
  /**
   * Created lazily by addFailedVendor. Duplicates are not filtered, so a vendor may appear more
   * than once.
   */
  protected ArrayList<String> failedVendors;
  protected BaseAdView2 provider;
  private AdListener2 listener;
  private int loadState = -1;
  private boolean showReported = false;
  private boolean receiveReported = false;
  private int lastFailedVendor = -1;
  private boolean clickReported = false;
  private String position;

  public BaseAdView(Context context) {
    this(context, null);
  }

  public BaseAdView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (context instanceof Activity) {
      activity = (Activity) context;
    }
  }

  protected String getPosition() {
    return position;
  }

  /**
   * Type code passed with every AdStore record. BannerAd returns 1.
   */
  protected abstract int getAdViewType();

  protected boolean isFullscreen() {
    return false;
  }

  protected void addFailedVendor(ApiSitesResult.TCApiSitesResultVendorConfigItem vendorConfig) {
    if (vendorConfig == null) {
      return;
    }
    if (failedVendors == null) {
      failedVendors = new ArrayList<>();
    }
    failedVendors.add(vendorConfig.vendor);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // inherit methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  public boolean isReady() {
    return provider != null && provider.isLoaded();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (provider != null) {
      provider.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void onResume() {
    if (provider != null) {
      provider.onResume();
    }
  }

  public void onPause() {
    if (provider != null) {
      provider.onPause();
    }
  }

  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (provider != null) {
      provider.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * vendorConfig is cleared even when there is no provider, so indexOfItem lookups on it see null
   * afterwards.
   */
  protected void releaseProvider() {
    if (provider != null) {
      provider.detach();
      provider = null;
    }
    vendorConfig = null;
  }

  public void onStart() {
    if (provider != null) {
      provider.onStart();
    }
  }

  public void onStop() {
    if (provider != null) {
      provider.onStop();
    }
  }

  public void onDestroy() {
    if (provider != null) {
      provider.onDestroy();
    }
  }

  // load state: -1 idle, 0 loading, 1 loaded, 2 failed
  protected final void markFailed() {
    // Only a loading view can fail, so a loaded ad cannot later be marked failed, and an idle one
    // is not recorded as failed.
    if (loadState != 0) {
      return;
    }
    loadState = 2;
    AdStore.insertUsed(adKey, getAdViewType(), isFullscreen(), position, loadState);
  }

  protected final void markLoading() {
    // Runs once per instance. Later reloads do not return the state to loading.
    if (loadState != -1) {
      return;
    }
    loadState = 0;
    AdStore.insertUsed(adKey, getAdViewType(), isFullscreen(), position, loadState);
  }

  public void setAdKey(String adKey) {
    this.adKey = adKey;
  }

  public void setListener(AdListener2 listener) {
    this.listener = listener;
  }

  public AdListener2 getListener() {
    return listener;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  protected final void markLoaded() {
    if (loadState != 0) {
      return;
    }
    loadState = 1;
    AdStore.insertUsed(adKey, getAdViewType(), isFullscreen(), position, loadState);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // ad listener
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override public void onAdClosed(int vendor, boolean show) {
    if (listener != null) {
      listener.onAdClosed(vendor, show);
    }
  }

  @Override public void onAdMessage(String msg) {
    if (listener != null) {
      listener.onAdMessage(msg);
    }
  }

  @Override public void onAdReceived(int vendor) {
    if (listener != null) {
      listener.onAdReceived(vendor);
    }

    // Only the first received ad is recorded as a successful request. Later ones are only
    // forwarded.
    if (!receiveReported) {
      receiveReported = true;
      AdStore.insertRequest(adKey, AdManager.vendorKeyAt(vendor), getAdViewType(), position, true);
    }
  }

  @Override public void onAdClicked(int vendor) {
    if (listener != null) {
      listener.onAdClicked(vendor);
    }

    // The first onAdClicked is what records a click in AdStore. Later calls only forward.
    if (!clickReported) {
      clickReported = true;
      AdStore.insertClick(adKey, AdManager.vendorKeyAt(vendor), getAdViewType(), position);
    }
  }

  @Override public void onAdDisplayed(int vendor) {
    if (listener != null) {
      listener.onAdDisplayed(vendor);
      // onAdDisplayed is the vendors' show report; listeners that count shows override onAdShown.
      listener.onAdShown(vendor);
    }

    // The first onAdDisplayed records a show in AdStore.
    if (!showReported) {
      showReported = true;
      AdStore.insertShow(adKey, AdManager.vendorKeyAt(vendor), getAdViewType(), position);
    }
  }

  @Override public void onAdFailed(int vendor, int errorCode) {
    if (listener != null) {
      listener.onAdFailed(vendor, errorCode);
    }

    // Repeated failures from the same vendor in a row are recorded once, while alternating vendors
    // are recorded each time.
    if (lastFailedVendor != vendor) {
      // lastFailedVendor starts at -1 and a success never resets it, so failures from vendors 2,
      // 2, 3, 2 record 2, 3, 2.
      lastFailedVendor = vendor;
      AdStore.insertRequest(adKey, AdManager.vendorKeyAt(vendor), getAdViewType(), position, false);
    }
  }
}
