/*
 * Loading succeeds or fails on a posted step. A show that finds the ad loaded opens it, grants the
 * reward and closes it in that same step, with no video played. In AdMob the reward comes only
 * after the user watches.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import stubs.NoFill;

/** Stand-in for AdMob's rewarded ad: a non-blank unit id loads, show plays it through (stubs/). */
public class RewardedAd {
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        NoFill.post(() -> {
            loaded = NoFill.fills(adUnitId);
            if (loaded) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(3);
            }
        });
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        NoFill.post(() -> {
            if (!loaded) {
                callback.onRewardedAdFailedToShow(1);
                return;
            }
            loaded = false;
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem());
            callback.onRewardedAdClosed();
        });
    }
}
