package com.elvovia.ad.internal.ad.beacon;

import android.support.annotation.Nullable;

/**
 * A beacon that an ad's tracking asks for.
 */
public class TrackingBeacon {

    @Nullable public final Beacon beacon;

    public TrackingBeacon(@Nullable Beacon beacon) {
        this.beacon = beacon;
    }
}
