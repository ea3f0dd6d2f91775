package com.bravovio.ad;

import com.book.fiction.R;

/**
 * Colours of the house native ad and the house interstitial's background.
 */
public final class AdInterstitialResources {
    public static final int actionColor = R.color.ad_native_action;
    public static final int adLabelColor = R.color.ad_native_label;
    public static final int background = R.color.ad_interstitial_background;
    public static final int backgroundColor = R.color.ad_native_background;
    public static final int descriptionColor = R.color.ad_native_description;
    public static final int titleColor = R.color.ad_native_title;
}
