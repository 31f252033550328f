/*
 * Showing displays nothing and always grants a verified reward of 1 "reward", then closes.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import stubs.NoFill;

/** Stand-in for a loaded Pangle rewarded video: showing it plays it through (stubs/). */
public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }

    private RewardAdInteractionListener listener;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        NoFill.post(() -> {
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward");
            listener.onAdClose();
        });
    }
}
