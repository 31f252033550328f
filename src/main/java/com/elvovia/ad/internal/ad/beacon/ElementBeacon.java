package com.elvovia.ad.internal.ad.beacon;

import android.support.annotation.Nullable;

/**
 * A beacon that an ad element asks for.
 */
public class ElementBeacon {

    @Nullable public final Beacon beacon;

    public ElementBeacon(@Nullable Beacon beacon) {
        this.beacon = beacon;
    }
}
