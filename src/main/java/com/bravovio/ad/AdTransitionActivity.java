/*
 * Short-lived Activity that hosts an AdTransition view and relays its events to AdListenerRegistry
 * under the listener id passed in the intent. A finish is scheduled 1 second after creation and is
 * cancelled only if the ad is displayed. The activity also finishes when the ad closes, when it
 * fails, or on any resume after the first. On destroy it unregisters the listener and records a
 * show time.
 */
package com.bravovio.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class AdTransitionActivity extends Activity {

  private AdTransition adView;
  private FrameLayout container;
  private int listenerId;
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * removeCallbacks(this) drops any other queued copies, so one run finishes the activity once.
   */
  private Runnable finishTask = new Runnable() {
    @Override public void run() {
      handler.removeCallbacks(this);
      finish();
    }
  };
  private boolean resumed = false;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to id 0 when the extra is missing.
    listenerId = getIntent().getIntExtra("extra_listener_id", 0);
    setContentView(LayoutResIds.adTransition);
    container = (FrameLayout) findViewById(AdEntranceViewIds.adTransitionContainer);
    adView = new AdTransition(this);
    container.addView(adView);

    adView.setListener(new AdListener2() {
      @Override public void onAdClosed(int state, boolean display) {
        handler.post(finishTask);
        AdListenerRegistry.dispatchAdDismiss(listenerId, state, display);
      }

      @Override public void onAdMessage(String msg) {
        AdListenerRegistry.dispatchStringEvent(listenerId, msg);
      }

      @Override public void onAdReceived(int vendor) {
        AdListenerRegistry.dispatchReceiveAd(listenerId, vendor);
      }

      @Override public void onAdClicked(int vendor) {
        AdListenerRegistry.dispatchAdClick(listenerId, vendor);
      }

      @Override public void onAdDisplayed(int vendor) {
        // The ad showing cancels the pending finish, so the activity stays open.
        handler.removeCallbacks(finishTask);
        AdListenerRegistry.dispatchAdShow(listenerId, vendor);
      }

      @Override public void onAdFailed(int vendor, int errorCode) {
        // Removing before posting leaves a single queued finish, even if the 1-second one was
        // still pending.
        handler.removeCallbacks(finishTask);
        handler.post(finishTask);
        AdListenerRegistry.dispatchReceiveAdFailed(listenerId, vendor, errorCode);
      }
    });

    // Gives the ad 1 second to reach onAdDisplayed. Otherwise the activity closes on its own.
    handler.postDelayed(finishTask, 1000);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    AdListenerRegistry.removeListener(listenerId);
    AdManager.recordShowTime(this, null, 8);
  }

  @Override protected void onResume() {
    super.onResume();
    // The first onResume happens during startup and is skipped. Any later resume means the user
    // came back, so the activity closes.
    if (resumed) {
      handler.removeCallbacks(finishTask);
      handler.post(finishTask);
    }
    resumed = true;
  }
}
