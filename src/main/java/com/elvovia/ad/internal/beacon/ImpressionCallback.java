/*
 * Reports every beacon it is triggered with as the "impression" event, whichever beacon it is,
 * through the onTriggered path it inherits.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.Beacon;

/**
 * Sends the ad's impression beacon.
 */
public class ImpressionCallback extends BeaconCallback {

    public ImpressionCallback(@NonNull BeaconManager manager, @NonNull BeaconDispatcher dispatcher) {
        super(manager, dispatcher);
    }

    @NonNull
    @Override
    protected String eventOf(@NonNull Beacon beacon) {
        return "impression";
    }
}
