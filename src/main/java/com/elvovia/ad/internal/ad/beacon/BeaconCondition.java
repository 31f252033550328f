package com.elvovia.ad.internal.ad.beacon;

/**
 * When a beacon fires: at a movie position, after an unbroken run (SUCCESSION), or after a total
 * that may be made of several runs (TOTAL).
 */
public enum BeaconCondition {
    MOVIE_POSITION,
    SUCCESSION,
    TOTAL
}
