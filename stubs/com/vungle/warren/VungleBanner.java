package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; a loaded banner; a click on it is told to its callback. */
public class VungleBanner extends FrameLayout {
    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        setOnClickListener(v -> callback.onAdClick(placementId));
    }

    public void destroyAd() {
    }
}
