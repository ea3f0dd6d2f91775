package com.mobvista.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Mobvista SDK's rewarded video (see com.mobvista.msdk.MobVistaSDK): a load
 * answers that no video could be loaded, and there is never one ready to show.
 */
public class MVRewardVideoHandler {
    private RewardVideoListener listener;

    public MVRewardVideoHandler(Activity activity, String unitId) {
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoLoadFail("no ad");
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show(String unitId) {
        if (listener != null) {
            listener.onShowFail("no ad");
        }
    }
}
