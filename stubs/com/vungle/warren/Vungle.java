package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

/**
 * Stand-in for the Vungle SDK 6 ("warren"), which no registry serves (AdVungle). It starts, but
 * never has an ad: every load answers "no serve" and nothing can be played.
 */
public final class Vungle {
    private static boolean initialized;

    private Vungle() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(String appId, Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return false;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
                }
            }
        });
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (callback != null) {
            callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
        }
    }
}
