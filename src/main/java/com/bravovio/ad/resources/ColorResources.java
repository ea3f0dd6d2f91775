package com.bravovio.ad.resources;

import com.book.fiction.R;

/**
 * Colours of the vendor ad views: the banner background and the two native ad styles.
 */
public final class ColorResources {
    public static final int bannerBackground = R.color.ad_banner_background;
    public static final int uiType1Background = R.color.ad_native_ui1_background;
    public static final int uiType1Title = R.color.ad_native_ui1_title;
    public static final int uiType1Description = R.color.ad_native_ui1_description;
    public static final int uiType1Button = R.color.ad_native_ui1_button;
    public static final int uiType2Background = R.color.ad_native_ui2_background;
    public static final int uiType2Title = R.color.ad_native_ui2_title;
    public static final int uiType2Description = R.color.ad_native_ui2_description;
    public static final int uiType2Button = R.color.ad_native_ui2_button;
}
