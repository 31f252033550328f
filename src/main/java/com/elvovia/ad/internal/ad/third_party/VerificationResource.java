/*
 * Holds one Open Measurement verification script as immutable references: the script URL, an
 * optional vendor key and parameter string, and the tracking events whose URLs are requested when
 * those events happen.
 */
package com.elvovia.ad.internal.ad.third_party;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * One verification script: its URL, its vendor and parameters, and its tracking events.
 */
public class VerificationResource {
    @NonNull public final String url;
    @Nullable public final String vendorKey;
    @Nullable public final String parameters;
    /**
     * Each entry pairs a TrackingEventType with its URL; the list reference is kept as passed in,
     * not copied.
     */
    @NonNull public final List<TrackingEvent> trackingEvents;

    public VerificationResource(@NonNull String url, @Nullable String vendorKey, @Nullable String parameters,
                                @NonNull List<TrackingEvent> trackingEvents) {
        this.url = url;
        this.vendorKey = vendorKey;
        this.parameters = parameters;
        this.trackingEvents = trackingEvents;
    }
}
