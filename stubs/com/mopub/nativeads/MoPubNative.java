package com.mopub.nativeads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import stubs.NoFill;

/** Stand-in for MoPub (stubs/): only what the workers call; loads a static native ad of a unit, which fills unless NoFill says otherwise. */
public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final Context context;
    private final String adUnitId;
    private MoPubNativeNetworkListener listener;
    private final List<MoPubAdRenderer> renderers = new ArrayList<>();

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        renderers.add(renderer);
    }

    public void makeRequest(RequestParameters parameters) {
        NoFill.post(() -> {
            if (listener == null) return;
            if (NoFill.fills(adUnitId) && !renderers.isEmpty()) {
                listener.onNativeLoad(new NativeAd(adUnitId, renderers.get(0)));
            } else {
                listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    /** Results of requests still on their way are no longer told. */
    public void destroy() {
        listener = null;
    }
}
