package com.pollfish.interfaces;

import com.pollfish.classes.SurveyInfo;

/** Stand-in for a Pollfish SDK callback (see com.pollfish.main.PollFish). */
public interface PollfishCompletedSurveyListener {
    void onPollfishSurveyCompleted(SurveyInfo surveyInfo);
}
