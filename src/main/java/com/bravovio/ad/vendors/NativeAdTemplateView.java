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
 * Draws an AnyThink native ad for AdUpArpu's UI types 2 and 3 as a card, in the house native ad's
 * large layout: the main image over the title, description and action button.
 */
public class NativeAdTemplateView implements ATNativeAdRenderer {
    private final Context context;

    public NativeAdTemplateView(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Context context, int networkType) {
        return LayoutInflater.from(this.context).inflate(LayoutResIds.nativeSecondaryLayout, null);
    }

    @Override
    public void renderAdView(View view, CustomNativeAd ad) {
        ((TextView) view.findViewById(AdEntranceViewIds.title)).setText(ad.getTitle());
        ((TextView) view.findViewById(AdEntranceViewIds.description)).setText(ad.getDescriptionText());
        ((TextView) view.findViewById(AdEntranceViewIds.actionButton)).setText(ad.getCallToActionText());
        ImageLoader.display(ad.getMainImageUrl(), (ImageView) view.findViewById(AdEntranceViewIds.icon), 0);
    }
}
