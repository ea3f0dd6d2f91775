/*
 * Interstitial container (view type 3). load checks the show interval and picks a vendor config,
 * either a fixed vendor or a weighted pick with orientation and pre-cinema flags, then builds a
 * provider view. Once the view is attached, the provider's view is shown centered. On failure the
 * vendor joins the failed list and another pick is posted. showIfReady shows the ad and records
 * the show time.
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

public class InterstitialAdView extends BaseAdView {
	private String vendorKey;
	private int videoId = -1;
	private boolean allowLandscape = true;
	private boolean allowPortrait = true;
	private boolean allowDefaultFilter = true;
	private boolean requirePreCinema = false;
	private boolean autoShow = false;
	/**
	 * When set, load skips the interval check.
	 */
	private boolean forceLoad;
	private boolean closeButtonEnabled = true;
	private int retryCount;
	/**
	 * Set on window attach and cleared on detach; showAd does nothing while it is false.
	 */
	private boolean attached;
	private Runnable showTask = new Runnable() {
		
		@Override
		public void run() {
			showAd();
		}
	};

	/**
	 * Drops the current provider and then tries again. Because load resets retryCount to 0, at
	 * most four retries follow the first attempt before markFailed. It stops silently once
	 * activity is gone.
	 */
	private Runnable retryTask = new Runnable() {

		@Override
		public void run() {
			releaseProvider();
			if (activity == null) {
				return;
			}

			retryCount++;
			if (retryCount < 5) {
				requestAd();
				showAd();
			} else {
				markFailed();
			}
		}
	};

	public InterstitialAdView(Context context) {
		this(context, null);
	}

	/**
	 * Replaces any earlier child with the provider's view, centered, keeping its FrameLayout
	 * params when it already has them.
	 */
	private void showAd() {
		if (activity == null || provider == null || !attached) {
			return;
		}
		
		removeAllViews();
		
		Log.i("qx_ad", "AdInterstitial load " + vendorConfig.vendor);
		if (provider.getView() != null) {
			View view = provider.getView();
			ViewGroup.LayoutParams params = view.getLayoutParams();
			FrameLayout.LayoutParams layoutParams = null;
			if (params != null && params instanceof FrameLayout.LayoutParams) {
				layoutParams = (FrameLayout.LayoutParams) params;
			} else {
				layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			layoutParams.gravity = Gravity.CENTER;
			addView(view, layoutParams);
		}
	}

	/**
	 * A known vendorKey picks that vendor's item directly, bypassing weights and the failed list.
	 */
	private void requestAd() {
		int vendorIndex = AdManager.indexOfVendorKey(vendorKey);
		if (vendorIndex >= 0) {
			vendorConfig = AdManager.findItemForKeyById(adKey, 3,
					vendorIndex);
		} else {
			// Only portrait allowed gives 2; only landscape allowed gives 1.
			// Both or neither means no orientation filter.
			int decisionConfig = 0;
			if (allowPortrait && !allowLandscape) {
				decisionConfig = 2;
			} else if (!allowPortrait && allowLandscape) {
				decisionConfig = 1;
			}
			
			// With the defaults (requirePreCinema false, allowDefaultFilter true) 0x20 is added,
			// which drops pre-cinema vendors. setRequirePreCinema(true) while allowDefaultFilter
			// is still true matches neither branch, so no pre-cinema filter applies.
			if (requirePreCinema && !allowDefaultFilter) {
				decisionConfig |= 0x10;
			} else if (!requirePreCinema && allowDefaultFilter) {
				decisionConfig |= 0x20;
			}
			
			vendorConfig = AdManager.pickItemForKeyWithFlags(
					adKey, 3, failedVendors, decisionConfig);
		}
		if (vendorConfig != null) {
			Log.i("qx_ad", "AdInterstitial init " + vendorConfig.vendor);

			Bundle extras = new Bundle();
			extras.putInt("video_id", videoId);
			extras.putBoolean("auto_show", autoShow);
			extras.putBoolean("close_btn_enable", closeButtonEnabled);
			extras.putString("extra_position", getPosition());
			AdVendor vendor = AdManager.getVendorByItem(vendorConfig);
			// This view is both the container and the listener, so vendor callbacks come back to
			// the overrides below.
			provider = vendor.createView(3, vendorConfig.key, extras, activity, this, this);
		} else {
			Log.i("qx_ad", "AdInterstitial no available ad vendor");
			markFailed();
		}
	}

	/**
	 * If the interval has not elapsed and forceLoad is off, nothing is requested, but showTask is
	 * still posted and returns early while provider is null.
	 */
	public void load() {
		retryCount = 0;
		if (forceLoad || AdManager.isIntervalElapsed(activity, adKey, 3)) {
			markLoading();
			requestAd();
		}
		
		post(showTask);
	}

	public InterstitialAdView setVendorKey(String key) {
		vendorKey = key;
		return this;
	}

	public InterstitialAdView setAutoShow(boolean value) {
		autoShow = value;
		return this;
	}

	public InterstitialAdView setForceLoad(boolean force) {
		forceLoad = force;
		return this;
	}

	public InterstitialAdView setAllowLandscape(boolean value) {
		allowLandscape = value;
		return this;
	}

	public InterstitialAdView setAllowPortrait(boolean value) {
		allowPortrait = value;
		return this;
	}

	public InterstitialAdView setRequirePreCinema(boolean value) {
		requirePreCinema = value;
		return this;
	}

	public InterstitialAdView setVideoId(int id) {
		this.videoId = id;
		return this;
	}

	/**
	 * Becomes visible and records the show time only when the provider's show returns true.
	 */
	public boolean showIfReady() {
		if (provider != null && provider.show()) {
			setVisibility(View.VISIBLE);
			AdManager.recordShowTime(activity, adKey, 3);
			return true;
		}

		return false;
	}

	@Override
	public void onAdReceived(int id) {
		Log.i("qx_ad", "AdInterstitial onReceiveAd " + AdManager.vendorKeyAt(id));
		super.onAdReceived(id);
		
		markLoaded();
	}

	@Override
	public void onAdFailed(int id, int errCode) {
		Log.i("qx_ad", "AdInterstitial onReceiveAdFailed " + AdManager.vendorKeyAt(id));
		super.onAdFailed(id, errCode);

		// Marking the vendor as failed makes the next weighted pick skip it. With a fixed
		// vendorKey no retry is posted, because findItemForKeyById ignores the failed list and
		// would pick the same item.
		addFailedVendor(vendorConfig);
		if (AdManager.indexOfVendorKey(vendorKey) < 0) {
			post(retryTask);
		}
	}

	public String getAdVendor() {
		return vendorConfig != null ? vendorConfig.vendor : null;
	}

	@Override
	protected int getAdViewType() {
		return 3;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The pending showTask is cancelled because the ad is shown directly here.
		removeCallbacks(showTask);
		attached = true;
		showAd();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels a pending retry so that it does not rebuild a provider for a detached view.
		removeCallbacks(retryTask);
		releaseProvider();
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean performClick() {
		if (provider != null && provider.view != null) {
			return provider.view.performClick();
		}
		
		return super.performClick();
	}

	public void closeAd() {
		if (provider != null) {
			provider.close();
		}
	}
	
	/**
	 * Starts hidden, and showIfReady makes the view visible after a successful show.
	 */
	public InterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setVisibility(GONE);
	}
}
