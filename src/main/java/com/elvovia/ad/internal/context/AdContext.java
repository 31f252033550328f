package com.elvovia.ad.internal.context;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

/**
 * The context of one loaded ad, which the download requests and players refer to.
 */
public class AdContext {
    @NonNull public final Ad ad;

    public AdContext(@NonNull Ad ad) {
        this.ad = ad;
    }
}
