/*
 * Pairs an AdError with the endpoint it is reported to and a ccid that may be null. Endpoint only
 * wraps the destination URL string and hands it out through getUrl.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;

/**
 * An error to report to the error beacon endpoint.
 */
public class ErrorBeacon {

    @NonNull public final Endpoint endpoint;
    @NonNull public final AdError error;
    @Nullable public final String ccid;

    public ErrorBeacon(@NonNull Endpoint endpoint, @NonNull AdError error, @Nullable String ccid) {
        this.endpoint = endpoint;
        this.error = error;
        this.ccid = ccid;
    }

    /** Where error beacons go; a setting. */
    public static class Endpoint {

        @NonNull private final String url;

        public Endpoint(@NonNull String url) {
            this.url = url;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }
}
