/*
 * Builds a VAST video ad for one slot and registers its factory under vendor index 10 when the
 * class is loaded. The factory builds an instance only for type 3. The constructor reads
 * positional settings from the comma-separated key and options, including an ad position, from the
 * Bundle, configures a VastVideoView, sets its vendor label and only then starts the load.
 * Lifecycle calls act on the stored video view, and show asks it to play an ad it has cached.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;
import com.bravovio.ad.media.VastVideoView;
import com.bravovio.ad.annotations.SupportPreCinema;

@SupportPreCinema
public class AdPixelPre extends BaseAdView2 {
    static {
        AdManager.registerVendor(AdManager.vendorKeyAt(10), new PixelPreFactory());
    }

    private static class PixelPreFactory extends AdVendor {
        @Override
        public BaseAdView2 createView(int type, String key, Bundle extra, Activity activity, ViewGroup parent, final AdListener2 listener) {
            if (type == 3) {
                return new AdPixelPre(key, extra, activity, listener);
            }

            return null;
        }
    }

    AdPixelPre(String key,
               Bundle extra,
               Activity activity,
               final AdListener2 listener) {
        super(10, listener);

        int skipInterval = -1;
        boolean cacheMediaFile = false;
        String adUrl = "";
        int forceSkipInterval = -1;

        // Positions are skip interval, cache flag, ad URL and forced skip interval; split drops
        // trailing empties, so "5,,," leaves only the skip interval set, and an empty key gives -1
        // through intOr.
        String[] params = key.split(",");
        if(params.length >= 1) {
            skipInterval = intOr(params[0], -1);
        }
        if(params.length >= 2) {
            cacheMediaFile = boolOr(params[1], false);
        }
        if(params.length >= 3) {
            adUrl = params[2];
        }
        if(params.length >= 4) {
            forceSkipInterval = intOr(params[3], -1);
        }

        int videoId = getIntArg(extra, "video_id", -1);
        boolean autoShow = getBooleanArg(extra, "auto_show", true);
        String skipString = getStringArg(extra, "skip_string");
        boolean canSkip = getBooleanArg(extra, "can_skip", false);
        // Null when the Bundle lacks it; that null goes to setAdPosition as is.
        String adPosition = getStringArg(extra, "extra_position");
        int skipTextNormalSize = getIntArg(extra, "skip_text_normal_size",-1);
        int skipTextSmallSize = getIntArg(extra, "skip_text_small_size", -1);

        VastVideoView videoView = new VastVideoView(activity, slotId, skipTextNormalSize, skipTextSmallSize);
        videoView.setAdPosition(adPosition);
        videoView.setAdUrl(adUrl);
        videoView.setSkipInterval(skipInterval);
        videoView.setAdListener(listener);
        videoView.setVideoId(videoId);
        videoView.setForceSkipInterval(forceSkipInterval);
        videoView.setAutoShow(autoShow);
        videoView.setCacheMediaFile(cacheMediaFile);

        // Only a supplied string replaces the skip text the video view holds already.
        if (skipString != null) {
            videoView.setSkipString(skipString);
        }

        if(canSkip) {
            videoView.showSkipNow();
        }

        // The vendor label is set before loadAd here.
        videoView.setVastVendor("pixel/media");
        videoView.loadAd();

        view = videoView;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes" yields
     * false.
     */
    private static boolean boolOr(String s, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = Boolean.parseBoolean(s);
        }  catch (NumberFormatException e) {
        }

        return value;
    }

    /**
     * "30" gives 30; null, "", "abc" or a number beyond the int range all return the default.
     */
    private static int intOr(String s, int defaultValue) {
        int value = defaultValue;
        try {
            if(s != null) {
                value = Integer.parseInt(s);
            }
        }  catch (NumberFormatException e) {
        }

        return value;
    }

    @Override
    public void close() {
        if(view instanceof VastVideoView) {
            ((VastVideoView)view).closeAd();
        }
    }

    @Override
    public void onPause() {
        if(view instanceof VastVideoView) {
            ((VastVideoView)view).pause();
        }
    }

    @Override
    public void onDestroy() {
        // Destroying only pauses; closeAd is reached only through close.
        if(view instanceof VastVideoView) {
            ((VastVideoView)view).pause();
        }
    }

    @Override
    public boolean show() {
        // The cast holds because the constructor always stores a VastVideoView in view; the result
        // is whatever tryShowCachedAd reports.
        VastVideoView videoView = (VastVideoView) view;
        return videoView.tryShowCachedAd();
    }
}
