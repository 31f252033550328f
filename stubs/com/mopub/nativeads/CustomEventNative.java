package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

/** Stand-in for the com.mopub SDK, the host that loads the adapters by class name (stubs/): an adapter of another network's native ads. */
public abstract class CustomEventNative {
    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }

    protected abstract void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected void onInvalidate() {
    }

    public final void internalLoadNativeAd(Context context, CustomEventNativeListener listener,
                                           Map<String, Object> localExtras, Map<String, String> serverExtras) {
        loadNativeAd(context, listener, localExtras, serverExtras);
    }

    public final void internalInvalidate() {
        onInvalidate();
    }
}
