package com.elvovia.ad.internal.ad;

import android.support.annotation.NonNull;

/**
 * Identifies an ad's creative in the cache and in reports.
 */
public class CacheInfo {

    @NonNull private final String ccid;

    public CacheInfo(@NonNull String ccid) {
        this.ccid = ccid;
    }

    @NonNull
    public String getCcid() {
        return ccid;
    }
}
