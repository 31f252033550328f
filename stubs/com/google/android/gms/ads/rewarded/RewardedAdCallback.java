package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob's rewarded show callback (stubs/: not the real SDK). */
public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
