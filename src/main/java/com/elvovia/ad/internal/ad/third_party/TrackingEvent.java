package com.elvovia.ad.internal.ad.third_party;

import android.support.annotation.NonNull;

/**
 * A URL to request when its event happens.
 */
public class TrackingEvent {
    @NonNull public final TrackingEventType type;
    @NonNull public final String url;

    public TrackingEvent(@NonNull TrackingEventType type, @NonNull String url) {
        this.type = type;
        this.url = url;
    }
}
