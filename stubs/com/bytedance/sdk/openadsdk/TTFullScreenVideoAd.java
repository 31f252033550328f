/*
 * Showing ignores the activity, displays nothing and fires show, complete, close at once.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import stubs.NoFill;

/** Stand-in for a loaded Pangle full-screen video: showing it plays it through (stubs/). */
public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener listener;

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        NoFill.post(() -> {
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onAdClose();
        });
    }
}
