package com.elvovia.ad.internal.ad.third_party;

/**
 * The events a verification resource tracks, by their VAST names.
 */
public enum TrackingEventType {
    /** The verification script could not run; its URL carries the reason as [REASON]. */
    verificationNotExecuted
}
