package com.elvovia.ad.internal.context;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdConfig;

/**
 * The SDK-wide context that the download managers and players are built with.
 */
public class SdkContext {
    @NonNull public final AdConfig adConfig;

    public SdkContext(@NonNull AdConfig adConfig) {
        this.adConfig = adConfig;
    }
}
