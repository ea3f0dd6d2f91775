/*
 * Plays a video ad through a VastVideoView for ad type 3 only, with the vendor name fixed in code
 * rather than taken from the extras. The factory returns null for any other ad type. The
 * constructor reads skip, cache, URL and forced skip settings from the comma-separated key and
 * display options from the extras, then starts the load; close, onPause and onDestroy forward to
 * that view.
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
public class AdYahooPre extends BaseAdView2 {

    static {
        // Registered under vendor index 19, the same number the constructor passes to the base
        // class.
        AdManager.registerVendor(AdManager.vendorKeyAt(19), new AdYahooPreFactory());
    }

    private static class AdYahooPreFactory extends AdVendor {
        @Override
        public BaseAdView2 createView(int adType, String key, Bundle extras, Activity activity, ViewGroup container, AdListener2 listener) {
            if (adType == 3) {
                return new AdYahooPre(key, extras, activity, listener);
            }
            return null;
        }
    }

    private static boolean parseBooleanOr(String value, boolean defVal) {
        try {
            // Boolean.parseBoolean does not throw and yields true only for "true" in any letter
            // case; every other input, null included, gives false.
            return Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    private static int parseIntOr(String value, int defVal) {
        if (value == null) return defVal;
        try {
            // Integer.parseInt does not trim, so "30" gives 30 while "30s" or " 30" fall back to
            // defVal.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    // The key holds comma-separated settings: skip interval, cache flag, ad URL, forced skip interval.
    AdYahooPre(String key, Bundle extras, Activity activity, AdListener2 listener) {
        super(19, listener);
        // Trailing empty fields are dropped by split, so "10,false" leaves adUrl "" and forced
        // skip -1, and an empty key gives skip -1.
        String[] parts = key.split(",");
        int skipInterval = parts.length >= 1 ? parseIntOr(parts[0], -1) : -1;
        boolean cacheMediaFile = parts.length >= 2 && parseBooleanOr(parts[1], false);
        String adUrl = parts.length >= 3 ? parts[2] : "";
        int forceSkipInterval = parts.length >= 4 ? parseIntOr(parts[3], -1) : -1;

        int videoId = getIntArg(extras, "video_id", -1);
        // auto_show defaults to true and can_skip to false; skip text sizes default to -1.
        boolean autoShow = getBooleanArg(extras, "auto_show", true);
        String skipStr = getStringArg(extras, "skip_string");
        boolean canSkip = getBooleanArg(extras, "can_skip", false);
        int skipTxtNormalSize = getIntArg(extras, "skip_text_normal_size", -1);
        int skipTxtSmallSize = getIntArg(extras, "skip_text_small_size", -1);

        VastVideoView videoView = new VastVideoView(activity, slotId, skipTxtNormalSize, skipTxtSmallSize);
        videoView.setAdUrl(adUrl);
        videoView.setSkipInterval(skipInterval);
        videoView.setAdListener(listener);
        videoView.setVideoId(videoId);
        videoView.setForceSkipInterval(forceSkipInterval);
        videoView.setAutoShow(autoShow);
        videoView.setCacheMediaFile(cacheMediaFile);
        // Without skip_string the view keeps its own skip text.
        if (skipStr != null) {
            videoView.setSkipString(skipStr);
        }
        if (canSkip) {
            videoView.showSkipNow();
        }
        // All settings except the vendor name are applied before loadAd starts loading.
        videoView.loadAd();
        videoView.setVastVendor("yahoo");
        view = videoView;
    }

    @Override
    public void close() {
        if (view instanceof VastVideoView) {
            ((VastVideoView) view).closeAd();
        }
    }

    @Override
    public void onPause() {
        if (view instanceof VastVideoView) {
            ((VastVideoView) view).pause();
        }
    }

    @Override
    public void onDestroy() {
        // Destroy only pauses the video, as onPause does; the view is not closed here.
        if (view instanceof VastVideoView) {
            ((VastVideoView) view).pause();
        }
    }
}
