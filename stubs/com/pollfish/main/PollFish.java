package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;

/**
 * Stand-in for the Pollfish survey SDK, which no registry serves (AdPollFish). It never has a
 * survey: after init it answers "survey not available", and show and hide do nothing.
 */
public final class PollFish {
    private PollFish() {
    }

    public static void initWith(Activity activity, final ParamsBuilder params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (params.surveyNotAvailableListener != null) {
                    params.surveyNotAvailableListener.onPollfishSurveyNotAvailable();
                }
            }
        });
    }

    public static void show() {
    }

    public static void hide() {
    }

    /** The settings given to initWith. */
    public static class ParamsBuilder {
        private PollfishSurveyNotAvailableListener surveyNotAvailableListener;

        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder pollfishUserNotEligibleListener(PollfishUserNotEligibleListener listener) {
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            surveyNotAvailableListener = listener;
            return this;
        }

        public ParamsBuilder pollfishReceivedSurveyListener(PollfishReceivedSurveyListener listener) {
            return this;
        }

        public ParamsBuilder pollfishUserRejectedSurveyListener(PollfishUserRejectedSurveyListener listener) {
            return this;
        }

        public ParamsBuilder pollfishOpenedListener(PollfishOpenedListener listener) {
            return this;
        }

        public ParamsBuilder pollfishClosedListener(PollfishClosedListener listener) {
            return this;
        }

        public ParamsBuilder pollfishCompletedSurveyListener(PollfishCompletedSurveyListener listener) {
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
