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
import com.bravovio.ad.AdFactory;
import com.bravovio.ad.AdListener;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdNetwork;
import com.bravovio.ad.AdRegistry;

/**
 * Wraps the PollFish survey SDK as ad type 3 under vendor key 63; it counts as ready only once a
 * survey has been received.
 */
public class AdPollFish extends AdNetwork {
    private static final String logTag = AdLogger.makeTag(AdPollFish.class);
    private boolean completed;
    private boolean received;

    private static class PollFishFactory extends AdFactory {
        @Override
        public AdNetwork create(int adType, String adKey, Bundle adParam, Activity activity, ViewGroup group, AdListener lis) {
            if (accepts(adType)) {
                return new AdPollFish(adType, adKey, activity, lis);
            }
            return null;
        }

        public boolean accepts(int adType) {
            // Any other type makes create return null.
            return adType == 3;
        }
    }

    static {
        AdRegistry.register(AdRegistry.vendorKey(63), new PollFishFactory());
    }

    private AdPollFish(int adType, String adKey, Activity activity, AdListener lis) {
        super(63, lis);

        // do init
        AdLogger.debug(logTag, "AdPollFish: key = " + adKey);

        // Below API 17 (JELLY_BEAN_MR1) the SDK is never initialised and failure is reported at
        // once, so received stays false and show() always returns false.
        if (!isSdkSupported()) {
            if (mListener != null) {
                mListener.onAdFailed(mAdType, 0);
            }
            return;
        }

        PollFish.initWith(activity, new PollFish.ParamsBuilder(adKey)
                .customMode(true)
                .pollfishUserNotEligibleListener(new PollfishUserNotEligibleListener() {
                    @Override
                    public void onUserNotEligible() {
                        AdLogger.debug(logTag, "onUserNotEligible: ");
                        if (mListener != null) {
                            // An ineligible user is reported as a close without reward, not as a
                            // failure.
                            mListener.onAdClosed(mAdType, false);
                        }
                    }
                })
                .pollfishSurveyNotAvailableListener(new PollfishSurveyNotAvailableListener() {
                    @Override
                    public void onPollfishSurveyNotAvailable() {
                        AdLogger.debug(logTag, "onPollfishSurveyNotAvailable: ");
                        if (mListener != null) {
                            mListener.onAdFailed(mAdType, 0);
                        }
                    }
                })
                .pollfishReceivedSurveyListener(new PollfishReceivedSurveyListener() {
                    @Override
                    public void onPollfishSurveyReceived(SurveyInfo surveyInfo) {
                        AdLogger.debug(logTag, "onPollfishSurveyReceived: " + surveyInfo.toString());
                        // Nothing in this class sets received back to false, so once a survey
                        // arrives the instance stays ready.
                        received = true;
                        if (mListener != null) {
                            mListener.onAdLoaded(mAdType);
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
                        // If completion has already reported a rewarded close, this skips a second
                        // close with reward false.
                        if (!completed && mListener != null) {
                            mListener.onAdClosed(mAdType, false);
                        }
                    }
                })
                .pollfishCompletedSurveyListener(new PollfishCompletedSurveyListener() {
                    @Override
                    public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {
                        completed = true;
                        AdLogger.debug(logTag, "onPollfishSurveyCompleted: " + surveyInfo.toString());
                        if (mListener != null) {
                            mListener.onAdClosed(mAdType, true);
                        }
                    }
                })
                .build());

        // Hidden straight after init so the survey appears only when show() is called.
        PollFish.hide();
    }

    @Override
    public boolean isReady() {
        return received;
    }

    @Override
    public boolean show() {
        AdLogger.debug(logTag, "show: mIsReceived = " + received);
        if (isReady()) {
            PollFish.show();
            return true;
        }
        return false;
    }

    private boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
