package com.elvovia.ad.internal.ad.beacon;

import android.support.annotation.NonNull;

/**
 * A beacon's rule: its kind, its condition, the time it waits for, and for REAL beacons the value
 * that samples must match. Equal rules are one beacon.
 */
public class Beacon {

    @NonNull public final BeaconKind kind;
    @NonNull public final BeaconCondition condition;
    public final long thresholdMs;
    public final double value;

    public Beacon(@NonNull BeaconKind kind, @NonNull BeaconCondition condition, long thresholdMs, double value) {
        this.kind = kind;
        this.condition = condition;
        this.thresholdMs = thresholdMs;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return kind == other.kind && condition == other.condition && thresholdMs == other.thresholdMs
                && Double.compare(value, other.value) == 0;
    }

    @Override
    public int hashCode() {
        return ((kind.hashCode() * 31 + condition.hashCode()) * 31 + Long.hashCode(thresholdMs)) * 31
                + Double.hashCode(value);
    }
}
