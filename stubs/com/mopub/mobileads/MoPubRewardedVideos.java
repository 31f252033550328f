package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import stubs.NoFill;

/** Stand-in for MoPub's rewarded videos: a non-blank unit id loads, show plays it unless the unit has no fill then (stubs/). */
public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<>();

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        NoFill.post(() -> {
            if (NoFill.fills(adUnitId)) {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            } else {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    /**
     * The unit id is ignored and one fixed reward comes back, whereas MoPub gives the rewards set
     * up for that unit.
     */
    public static Set<MoPubReward> getAvailableRewards(String adUnitId) {
        return Collections.singleton(new MoPubReward(true));
    }

    public static void showRewardedVideo(String adUnitId) {
        NoFill.post(() -> {
            if (!loaded.remove(adUnitId) || !NoFill.fills(adUnitId)) {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                return;
            }
            listener.onRewardedVideoStarted(adUnitId);
            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
            listener.onRewardedVideoClosed(adUnitId);
        });
    }
}
