package com.pollfish.interfaces;

/** Stand-in for a Pollfish SDK callback (see com.pollfish.main.PollFish). */
public interface PollfishUserRejectedSurveyListener {
    void onUserRejectedSurvey();
}
