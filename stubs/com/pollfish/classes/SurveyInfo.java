package com.pollfish.classes;

/** Stand-in for the Pollfish SDK's survey details (see com.pollfish.main.PollFish). */
public class SurveyInfo {
}
