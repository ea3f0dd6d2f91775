package com.bravovio.ad.vendors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdRenderer;
import com.anythink.nativead.api.CustomNativeAd;
import com.bravovio.ad.AdEntranceViewIds;
import com.bravovio.ad.LayoutResIds;

import app.image.ImageLoader;

/**
 * Draws an AnyThink native ad for AdUpArpu's UI type 1 as one row, in the house native ad's
 * layout: icon, title, description and the action button.
 */
public class NativeAdSimpleView implements ATNativeAdRenderer {
    private final Context context;

    public NativeAdSimpleView(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Context context, int networkType) {
        return LayoutInflater.from(this.context).inflate(LayoutResIds.nativePrimaryLayout, null);
    }

    @Override
    public void renderAdView(View view, CustomNativeAd ad) {
        ((TextView) view.findViewById(AdEntranceViewIds.title)).setText(ad.getTitle());
        ((TextView) view.findViewById(AdEntranceViewIds.description)).setText(ad.getDescriptionText());
        ((TextView) view.findViewById(AdEntranceViewIds.actionButton)).setText(ad.getCallToActionText());
        view.findViewById(AdEntranceViewIds.star).setVisibility(View.GONE);
        ImageLoader.display(ad.getIconImageUrl(), (ImageView) view.findViewById(AdEntranceViewIds.icon), 0);
    }
}
