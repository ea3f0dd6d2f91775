/*
 * Builds a VAST video ad for one slot and registers its factory with AdManager when the class is
 * loaded. The factory builds an instance only for type 3 and returns null for any other type. The
 * constructor reads positional settings from the comma-separated key and display options from the
 * Bundle, then configures a VastVideoView, starts its load and keeps it in the inherited view
 * field. close, onPause and onDestroy act on that stored video view.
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
public class AdBrightRoll extends BaseAdView2 {
    static {
        // Runs once, when the class is initialized; until then AdManager does not know this
        // factory.
        AdManager.registerVendor(AdManager.vendorKeyAt(24), new BrightRollFactory());
    }

    private static class BrightRollFactory extends AdVendor {

        @Override
        public BaseAdView2 createView(int type, String key, Bundle extra, Activity activity, ViewGroup parent, final AdListener2 listener) {
            if (type == 3) {
                return new AdBrightRoll(key, extra, activity, listener);
            }

            return null;
        }

    }

    AdBrightRoll(String key,
                 Bundle extra,
                 Activity activity,
                 final AdListener2 listener) {
        // Uses the same index as the vendorKeyAt call in the static block.
        super(24, listener);

        int skipInterval = -1;
        boolean cacheMediaFile = false;
        String adUrl = "";
        int forceSkipInterval = -1;

        // Fields are positional: "5,true,<url>,10" gives skip 5, caching on, that URL and forced
        // skip 10. String.split drops trailing empty strings, so "5,,," yields one element, and an
        // empty key yields one empty element that intOr turns into -1.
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
        int skipTextNormalSize = getIntArg(extra, "skip_text_normal_size",-1);
        int skipTextSmallSize = getIntArg(extra, "skip_text_small_size", -1);

        // slotId is inherited; the text sizes stay -1 when the Bundle lacks them.
        VastVideoView videoView = new VastVideoView(activity, slotId, skipTextNormalSize, skipTextSmallSize);
        videoView.setAdUrl(adUrl);
        videoView.setSkipInterval(skipInterval);
        videoView.setAdListener(listener);
        videoView.setVideoId(videoId);
        videoView.setForceSkipInterval(forceSkipInterval);
        videoView.setAutoShow(autoShow);
        videoView.setCacheMediaFile(cacheMediaFile);

        // Only a supplied string replaces whatever skip text VastVideoView holds already.
        if (skipString != null) {
            videoView.setSkipString(skipString);
        }

        if(canSkip) {
            videoView.showSkipNow();
        }

        videoView.loadAd();
        // Here the vendor label is set after loadAd has been called.
        videoView.setVastVendor("brightroll");

        view = videoView;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" yields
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
     * Returns the default for null or non-numeric text: "12" gives 12, while "abc", "" or a number
     * beyond the int range gives -1.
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
        // Destroying only pauses the video; closeAd is reached only through close.
        if(view instanceof VastVideoView) {
            ((VastVideoView)view).pause();
        }
    }
}
