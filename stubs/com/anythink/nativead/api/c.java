package com.anythink.nativead.api;

import com.anythink.core.b.a_2;

/**
 * Stand-in for the AnyThink SDK's native ad events (ATNativeEventListener): a(view, info) shown,
 * b(view, info) clicked, a(view) video start, b(view) video end, a(view, percent) video progress.
 */
public interface c {
    void a(ATNativeAdView view, a_2 info);

    void b(ATNativeAdView view, a_2 info);

    void a(ATNativeAdView view);

    void b(ATNativeAdView view);

    void a(ATNativeAdView view, int progress);
}
