/*
 * Plugs the Pollfish survey SDK into the ad framework as a vendor for ad type 3. A nested factory,
 * registered in a static block, builds instances. Each constructor initializes the SDK with one
 * listener per survey event and forwards those events to the shared AdListener2 as received,
 * failed or closed. The received flag, set by the SDK callback, gates isLoaded and show. The
 * completed flag stops a close that follows a completed survey from being reported a second time.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;
import com.pollfish.main.PollFish;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.BaseAdView2;

public class AdPollFish extends BaseAdView2 {
    private static final String logTag = AdLogger.tagFor(AdPollFish.class);
    /**
     * Set once a survey is completed and never cleared for this instance. Any later close then
     * reports nothing, because completion already sent onAdClosed with true.
     */
    private boolean completed;
    /**
     * Set by the survey-received callback and never cleared; it is the whole of isLoaded.
     */
    private boolean received;

    /**
     * Builds AdPollFish only for ad type 3; any other type makes createView return null.
     */
    private static class PollFishFactory extends AdVendor {
        @Override
        public BaseAdView2 createView(int adType, String adKey, Bundle adParam, Activity activity, ViewGroup group, AdListener2 lis) {
            if (accepts(adType)) {
                return new AdPollFish(adType, adKey, activity, lis);
            }
            return null;
        }

        public boolean accepts(int adType) {
            return adType == 3;
        }
    }

    static {
        // Runs once, when the class is initialized, and registers the factory under the key for
        // index 63, the same number the constructor passes to super.
        AdManager.registerVendor(AdManager.vendorKeyAt(63), new PollFishFactory());
    }

    private AdPollFish(int adType, String adKey, Activity activity, AdListener2 lis) {
        super(63, lis);

        // do init
        AdLogger.debug(logTag, "AdPollFish: key = " + adKey);

        // Below API 17 (JELLY_BEAN_MR1) the listener gets onAdFailed with code 0 and the SDK is
        // never initialized, so received stays false and show returns false.
        if (!isSdkSupported()) {
            if (listener != null) {
                listener.onAdFailed(slotId, 0);
            }
            return;
        }

        // Each SDK event below reaches the listener only when it is non-null; rejection and
        // opening are only logged.
        PollFish.initWith(activity, new PollFish.ParamsBuilder(adKey)
                .customMode(true)
                .pollfishUserNotEligibleListener(new PollfishUserNotEligibleListener() {
                    @Override
                    public void onUserNotEligible() {
                        AdLogger.debug(logTag, "onUserNotEligible: ");
                        if (listener != null) {
                            // An ineligible user is reported as a close without reward, not as a
                            // failure.
                            listener.onAdClosed(slotId, false);
                        }
                    }
                })
                .pollfishSurveyNotAvailableListener(new PollfishSurveyNotAvailableListener() {
                    @Override
                    public void onPollfishSurveyNotAvailable() {
                        AdLogger.debug(logTag, "onPollfishSurveyNotAvailable: ");
                        if (listener != null) {
                            listener.onAdFailed(slotId, 0);
                        }
                    }
                })
                .pollfishReceivedSurveyListener(new PollfishReceivedSurveyListener() {
                    @Override
                    public void onPollfishSurveyReceived(SurveyInfo surveyInfo) {
                        AdLogger.debug(logTag, "onPollfishSurveyReceived: " + surveyInfo.toString());
                        received = true;
                        if (listener != null) {
                            listener.onAdReceived(slotId);
                        }
                    }
                })
                .pollfishUserRejectedSurveyListener(new PollfishUserRejectedSurveyListener() {
                    @Override
                    public void onUserRejectedSurvey() {
                        AdLogger.debug(logTag, "onUserRejectedSurvey: ");
                    }
                })
                .pollfishOpenedListener(new PollfishOpenedListener() {
                    @Override
                    public void onPollfishOpened() {
                        AdLogger.debug(logTag, "onPollfishOpened: ");
                    }
                })
                .pollfishClosedListener(new PollfishClosedListener() {
                    @Override
                    public void onPollfishClosed() {
                        AdLogger.debug(logTag, "onPollfishClosed: ");
                        // After a completed survey, onAdClosed(true) has already been sent, so
                        // this close is skipped; otherwise it reports a close without reward.
                        if (!completed && listener != null) {
                            listener.onAdClosed(slotId, false);
                        }
                    }
                })
                .pollfishCompletedSurveyListener(new PollfishCompletedSurveyListener() {
                    @Override
                    public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {
                        // Set before the listener call so that a close arriving afterwards sees it
                        // and stays silent.
                        completed = true;
                        AdLogger.debug(logTag, "onPollfishSurveyCompleted: " + surveyInfo.toString());
                        if (listener != null) {
                            listener.onAdClosed(slotId, true);
                        }
                    }
                })
                .build());

        // The panel is hidden right after init; only show() calls PollFish.show(), and only once a
        // survey has been received.
        PollFish.hide();
    }

    @Override
    public boolean isLoaded() {
        return received;
    }

    @Override
    public boolean show() {
        AdLogger.debug(logTag, "show: mIsReceived = " + received);
        // Returns false, with no SDK call, until received is true.
        if (isLoaded()) {
            PollFish.show();
            return true;
        }
        return false;
    }

    private boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
