package com.anythink.nativead.api;

/** Stand-in for the texts and images of an AnyThink native ad (see ATNativeAdRenderer). */
public abstract class CustomNativeAd {
    public abstract String getTitle();

    public abstract String getDescriptionText();

    public abstract String getCallToActionText();

    public abstract String getIconImageUrl();

    public abstract String getMainImageUrl();
}
