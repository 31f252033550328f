package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconKind;

/**
 * Beacons that every ad sends: the movie's start, two seconds of unbroken play, and fifteen
 * seconds played in all (the midpoint of a standard 30-second spot).
 */
public final class StandardBeacons {

    public static final Beacon IMPRESSION = new Beacon(BeaconKind.MOVIE, BeaconCondition.MOVIE_POSITION, 0, 0);
    public static final Beacon VIEWABLE = new Beacon(BeaconKind.MOVIE, BeaconCondition.SUCCESSION, 2000, 0);
    public static final Beacon MIDPOINT = new Beacon(BeaconKind.MOVIE, BeaconCondition.TOTAL, 15000, 0);

    private StandardBeacons() {
    }
}
