package com.mobvista.msdk.out;

/** Stand-in for the Mobvista SDK's rewarded-video callback (see MVRewardVideoHandler). */
public interface RewardVideoListener {
    void onAdClose(boolean convertedSuccess, String zoneId, float amount);

    void onAdShow();

    void onShowFail(String reason);

    void onVideoAdClicked(String unitId);

    void onVideoLoadFail(String reason);

    void onVideoLoadSuccess(String zoneId);
}
