/*
 * Wraps a Mobvista rewarded video. The placement string is comma separated: the first two parts
 * configure the SDK, once per process under a static lock and flag, and the third names the
 * placement. After a load succeeds, readiness is polled on the main thread, and receipt is
 * reported only once the video is ready. detach cancels pending polls. Load failures are reported
 * as failures with code 0, and show failures as closes.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered under key 17. Only type 3 loads a rewarded video.
 */
public class AdMobVista extends BaseAdView2 implements RewardVideoListener {
    static {
        AdManager.registerVendor(AdManager.vendorKeyAt(17), new VistaFactory());
    }

    /**
     * Shared by all instances; only the first constructor with a valid placement string
     * initializes the SDK.
     */
    private static boolean sdkInitialized = false;
    /**
     * Keeps the check of sdkInitialized and the init call together across threads.
     */
    private static ReentrantLock initLock = new ReentrantLock();
    private Handler handler;
    private MVRewardVideoHandler rewardHandler;
    /**
     * Reset to 0 on every load success.
     */
    private int pollCount;
    private String placementId;
    // Polls readiness once per second, up to 10 retries, after a load success.
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks once at once, then retries up to 10 times a second apart; if the video is
            // still not ready after the tenth retry, polling stops and nothing is reported.
            if (rewardHandler.isReady()) {
                if (listener != null)
                    listener.onAdReceived(slotId);
            } else if (pollCount < 10) {
                ++pollCount;
                handler.postDelayed(this, 1000);
            }
        }
    };
    private AdMobVista(Activity activity, String placement, AdListener2 callback, int type) {
        super(17, callback);
        // For "a,b,c", "a" and "b" build the SDK configuration and "c" is the placement; with
        // fewer than three parts nothing is set, so show and isLoaded return false.
        String[] parts = placement.split(",");
        if (parts.length >= 3) {
            initLock.lock();
            if (!sdkInitialized) {
                MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                Map<String, String> map = sdk.getMVConfigurationMap(parts[0], parts[1]);
                String appId = getApplicationId(activity);
                // The meta-data value is skipped when it is empty or the literal text "null".
                if (!TextUtils.isEmpty(appId) && !appId.equalsIgnoreCase("null")) {
                    map.put("applicationID", appId);
                }
                sdk.init(map, activity.getApplication());
                sdkInitialized = true;
            }
            placementId = parts[2];
            if (type == 3) {
                // Sets a static SDK field, so it holds for every later handler too.
                MobVistaConstans.IS_DOWANLOAD_FINSH_PLAY = true;
                rewardHandler = new MVRewardVideoHandler(activity, placementId);
                rewardHandler.setRewardVideoListener(this);
                rewardHandler.load();
            }
            initLock.unlock();
        }
    }

    /**
     * Reads the application's meta-data string under "PACKAGE_NAME"; returns null when there is no
     * meta-data, the key is absent or the package lookup fails.
     */
    private static String getApplicationId(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            String pkgName = activity.getPackageName();
            ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            String appId = null;
            if (bundle != null) {
                appId = bundle.getString("PACKAGE_NAME");
            }
            return appId;
        } catch (PackageManager.NameNotFoundException ignored) { }
        return null;
    }

    @Override
    public void detach() {
        // The handler is created on the first load success, so it is null if none happened.
        if (handler != null)
            handler.removeCallbacks(pollRunnable);
        super.detach();
    }

    @Override
    public boolean show() {
        boolean ok = false;
        if (rewardHandler != null && rewardHandler.isReady()) {
            // Shows by the placement id taken from the third part.
            rewardHandler.show(placementId);
            ok = true;
        }
        return ok;
    }

    @Override
    public boolean isLoaded() {
        return (rewardHandler != null) && rewardHandler.isReady();
    }

    @Override
    public void onAdClose(boolean convertedSuccess, String zoneId, float pt) {
        if (listener != null)
            listener.onAdClosed(slotId, true);
    }

    @Override
    public void onAdShow() {
        if (listener != null)
            listener.onAdDisplayed(slotId);
    }

    /**
     * A failed show is reported as a close, not a failure.
     */
    @Override
    public void onShowFail(String reason) {
        if (listener != null)
            listener.onAdClosed(slotId, true);
    }

    @Override
    public void onVideoAdClicked(String id) {
        if (listener != null)
            listener.onAdClicked(slotId);
    }

    /**
     * The SDK gives only a reason string, so the code is 0.
     */
    @Override
    public void onVideoLoadFail(String reason) {
        if (listener != null)
            listener.onAdFailed(slotId, 0);
    }

    /**
     * Creating the handler on the main looper keeps polling and onAdReceived on the main thread.
     */
    @Override
    public void onVideoLoadSuccess(String zoneId) {
        pollCount = 0;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The first readiness check runs at once rather than after a delay.
        handler.post(pollRunnable);
    }

    /**
     * Creates an ad only for type 3 and returns null otherwise.
     */
    private static class VistaFactory extends AdVendor {
        public boolean isSupported(int type) {
            return (type == 3);
        }

        @Override
        public BaseAdView2 createView(int type, String placement, Bundle desc, Activity activity, ViewGroup root,
                               AdListener2 callback) {
            return isSupported(type) ?
                    new AdMobVista(activity, placement, callback, type) :
                    null;
        }
    }
}
