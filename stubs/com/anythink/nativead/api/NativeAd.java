package com.anythink.nativead.api;

/**
 * Stand-in for a loaded AnyThink native ad (see a_2, which never has one): a() destroys it,
 * a(listener) takes its event listener, a(view, renderer) draws it and a(view) makes it clickable.
 */
public abstract class NativeAd {
    public abstract void a();

    public abstract void a(c listener);

    public abstract void a(ATNativeAdView view, ATNativeAdRenderer renderer);

    public abstract void a(ATNativeAdView view);
}
