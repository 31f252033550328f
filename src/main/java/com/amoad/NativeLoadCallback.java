package com.amoad;

/** Told once of a requested native ad: the ad and Success, or no ad, Failure and an error tag. */
interface NativeLoadCallback {
    void onLoaded(String errorTag, AMoAdNativeListener.Result result, NativeAd nativeAd);
}
