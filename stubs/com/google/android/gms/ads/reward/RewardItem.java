package com.google.android.gms.ads.reward;

/** Stand-in for the reward of a Google Mobile Ads rewarded video (see RewardedVideoAd). */
public interface RewardItem {
}
