package com.elvovia.ad.internal.ad.beacon;

/**
 * What a beacon counts: movie playback, or samples of a real value.
 */
public enum BeaconKind {
    MOVIE,
    REAL
}
