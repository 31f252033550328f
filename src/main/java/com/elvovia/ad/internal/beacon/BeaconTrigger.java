/*
 * Holds one beacon's callback and the mutable progress that BeaconManager reads and writes
 * directly: the last position seen, the accumulated time, whether counting has started and whether
 * the beacon has fired.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.ad.CacheInfo;
import com.elvovia.ad.internal.ad.beacon.Beacon;

public class BeaconTrigger {

    @NonNull
    public final Beacon beacon;
    @NonNull
    public final Callback callback;
    @NonNull
    public final AdContext logger;
    @NonNull
    public final CacheInfo adInfo;
    public long lastPositionMs;
    public long accumulatedMs;
    public boolean counting;
    public boolean fired;

    public interface Callback {

        void onTriggered(long positionMs, @NonNull Beacon beacon);
    }

    public BeaconTrigger(
            @NonNull AdContext logger,
            @NonNull Beacon beacon,
            @NonNull Callback callback,
            @NonNull CacheInfo adInfo) {
        this.logger = logger;
        this.beacon = beacon;
        this.callback = callback;
        this.adInfo = adInfo;
        this.lastPositionMs = 0;
        this.accumulatedMs = 0;
        this.counting = false;
        this.fired = false;
    }

    /**
     * Sets fired before calling back, so a callback that re-enters BeaconManager already sees this
     * trigger as done. BeaconManager passes the accumulated time as the value.
     */
    public final void trigger(long realtimeMs) {
        this.fired = true;
        this.callback.onTriggered(realtimeMs, this.beacon);
    }
}
