/*
 * Turns a trigger's callback into a dispatch: onTriggered names the fired beacon with eventOf and
 * hands that name, the playback position and the beacon to the BeaconDispatcher. The subclasses
 * here override eventOf to return one fixed name.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.Beacon;

/**
 * Sends a fired beacon through the dispatcher, named as the manager's quartile it is, if any.
 */
public class BeaconCallback implements BeaconTrigger.Callback {

    @NonNull protected final BeaconManager manager;
    @NonNull protected final BeaconDispatcher dispatcher;

    public BeaconCallback(@NonNull BeaconManager manager, @NonNull BeaconDispatcher dispatcher) {
        this.manager = manager;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onTriggered(long positionMs, @NonNull Beacon beacon) {
        dispatcher.dispatch(eventOf(beacon), positionMs, beacon);
    }

    @NonNull
    protected String eventOf(@NonNull Beacon beacon) {
        // Checks the manager's three quartile beacons in order and returns the first match, so if
        // two of them were equal the earlier name would win; any other beacon is named "beacon".
        if (beacon.equals(manager.firstQuarterBeacon)) {
            return "firstQuartile";
        }
        if (beacon.equals(manager.midpointBeacon)) {
            return "midpoint";
        }
        if (beacon.equals(manager.thirdQuarterBeacon)) {
            return "thirdQuartile";
        }
        return "beacon";
    }
}
