package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the AnyThink SDK's native ad renderer (see NativeAd): the app's view for an ad and
 * the binding of the ad's texts and images to it.
 */
public interface ATNativeAdRenderer {
    View createView(Context context, int networkType);

    void renderAdView(View view, CustomNativeAd ad);
}
