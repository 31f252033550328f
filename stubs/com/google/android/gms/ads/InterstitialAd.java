/*
 * Showing displays nothing: it fires opened, impression and closed at once, and every failed load
 * reports only no-fill code 3.
 */
package com.google.android.gms.ads;

import android.content.Context;

import stubs.NoFill;

/** Stand-in for AdMob's interstitial: a non-blank unit id loads, show plays it (stubs/). */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        NoFill.post(() -> {
            loading = false;
            loaded = NoFill.fills(adUnitId);
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(3);
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        NoFill.post(() -> {
            adListener.onAdOpened();
            adListener.onAdImpression();
            adListener.onAdClosed();
        });
    }
}
