package com.mopub.nativeads;

import android.view.View;

/** Stand-in for the com.mopub SDK, the host that loads the adapters by class name (stubs/): a native ad that an adapter made; it tells the host of its impression and clicks. */
public abstract class BaseNativeAd {
    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private NativeEventListener listener;

    public void setNativeEventListener(NativeEventListener listener) {
        this.listener = listener;
    }

    public void notifyAdImpressed() {
        if (listener != null) listener.onAdImpressed();
    }

    public void notifyAdClicked() {
        if (listener != null) listener.onAdClicked();
    }

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();
}
