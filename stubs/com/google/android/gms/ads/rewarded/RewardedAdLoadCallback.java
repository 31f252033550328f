package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob's rewarded load callback (stubs/: not the real SDK). */
public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
