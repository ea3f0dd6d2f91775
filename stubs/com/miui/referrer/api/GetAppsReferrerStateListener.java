package com.miui.referrer.api;

/**
 * Stand-in for the listener of Xiaomi's GetApps install-referrer library (com.miui.referrer),
 * which no registry serves. AppsFlyer 6.9.0 refers to it; see GetAppsReferrerClient.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
