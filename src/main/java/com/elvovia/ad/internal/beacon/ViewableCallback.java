/*
 * Reports every beacon it is triggered with as the "viewable" event, whichever beacon it is,
 * through the inherited onTriggered path.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.Beacon;

/**
 * Sends the ad's viewable beacon.
 */
public class ViewableCallback extends BeaconCallback {

    public ViewableCallback(@NonNull BeaconManager manager, @NonNull BeaconDispatcher dispatcher) {
        super(manager, dispatcher);
    }

    @NonNull
    @Override
    protected String eventOf(@NonNull Beacon beacon) {
        return "viewable";
    }
}
