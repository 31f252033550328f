package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.beacon.Beacon;

/**
 * One fired beacon of an ad, to be sent to the beacon server at url.
 */
public class AdBeacon {

    @NonNull public final String url;
    @NonNull public final String ccid;
    @NonNull public final String event;
    public final long positionMs;
    @Nullable public final Beacon beacon;

    public AdBeacon(@NonNull String url, @NonNull String ccid, @NonNull String event, long positionMs,
            @Nullable Beacon beacon) {
        this.url = url;
        this.ccid = ccid;
        this.event = event;
        this.positionMs = positionMs;
        this.beacon = beacon;
    }
}
