package com.amoad;

import android.view.View;

/** Lets the app fill its own views of an ad row once the ad is bound to it. */
interface AMoAdNativeViewCoder {
    void encode(View view, NativeAd nativeAd);
}
