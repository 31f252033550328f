/*
 * Loading fills or fails on a posted step. A show of a ready ad posts shown and then dismissed at
 * once, with no user action between them, and this stub never calls onInterstitialClicked. In
 * MoPub, dismissed comes only when the user closes the ad.
 */
package com.mopub.mobileads;

import android.app.Activity;

import stubs.NoFill;

/** Stand-in for MoPub's interstitial: a non-blank unit id loads, show plays it (stubs/). */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener interstitialAdListener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return interstitialAdListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.interstitialAdListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        NoFill.post(() -> {
            ready = NoFill.fills(adUnitId);
            if (ready) {
                interstitialAdListener.onInterstitialLoaded(this);
            } else {
                interstitialAdListener.onInterstitialFailed(this, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        NoFill.post(() -> {
            interstitialAdListener.onInterstitialShown(this);
            interstitialAdListener.onInterstitialDismissed(this);
        });
        return true;
    }
}
