package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter of the Google Mobile Ads SDK (see
 * com.google.android.gms.ads.MobileAds): only its class names the extras of a request.
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
