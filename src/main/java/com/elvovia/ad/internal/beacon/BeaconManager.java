/*
 * Turns an ad's beacon definitions into one BeaconTrigger each and fires them as playback events
 * arrive. The constructor builds the trigger list once. onMoviePosition, onMovieEnd and
 * resetSuccession drive MOVIE beacons, and onRealValue drives REAL beacons; all of them walk the
 * same list and change each trigger's counting state. A trigger fires at most once, because every
 * path sets fired before calling back and every loop skips fired triggers.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.CreativeType;
import com.elvovia.ad.RealValueMatcher;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconKind;
import com.elvovia.ad.internal.ad.beacon.ElementBeacon;
import com.elvovia.ad.internal.ad.beacon.TrackingBeacon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {

    /**
     * Set once in the constructor: the impression and viewable triggers come first, then one
     * trigger for each distinct beacon in the collected set. Later calls change only the triggers'
     * mutable fields.
     */
    @NonNull
    public final List<BeaconTrigger> triggers;
    /**
     * The three quartile beacons are null unless the ad is a MOVIE creative with movieDuration
     * above zero. The same instances also sit in the trigger list.
     */
    @Nullable
    public final Beacon firstQuarterBeacon;
    @Nullable
    public final Beacon midpointBeacon;
    @Nullable
    public final Beacon thirdQuarterBeacon;

    public BeaconManager(
            @NonNull Ad ad,
            @NonNull AdContext logger,
            @NonNull BeaconDispatcher dispatcher) {

        // populate triggers
        List<BeaconTrigger> triggers = new ArrayList<>();

        // The impression and viewable triggers get their own callbacks; every trigger built from
        // beaconSet below shares BeaconCallback.
        triggers.add(
                new BeaconTrigger(
                        logger, ad.impression.beacon, new ImpressionCallback(this, dispatcher), ad.cacheInfo));

        triggers.add(
                new BeaconTrigger(
                        logger, ad.viewable.beacon, new ViewableCallback(this, dispatcher), ad.cacheInfo));

        // Because this is a HashSet, a beacon equal to one already added gets only one trigger.
        Set<Beacon> beaconSet = new HashSet<>();
        beaconSet.add(StandardBeacons.IMPRESSION);
        beaconSet.add(StandardBeacons.VIEWABLE);
        beaconSet.add(StandardBeacons.MIDPOINT);

        Set<Beacon> eventBeacons = new HashSet<>();
        if (ad.elementBeacons != null) {
            for (ElementBeacon elementBeacon : ad.elementBeacons) {
                if (elementBeacon.beacon != null) {
                    eventBeacons.add(elementBeacon.beacon);
                }
            }
        }
        if (ad.trackingBeacons != null) {
            for (TrackingBeacon trackingBeacon : ad.trackingBeacons) {
                if (trackingBeacon.beacon != null) {
                    eventBeacons.add(trackingBeacon.beacon);
                }
            }
        }
        beaconSet.addAll(eventBeacons);

        Beacon movieFirstQuarterBeacon = null;
        Beacon movieMidpointBeacon = null;
        Beacon movieThirdQuarterBeacon = null;
        // Quartiles are built only when there is a positive duration to divide. For movieDuration
        // 10000 they are 2500, 5000 and 7500, and the 3L makes the third multiply in long
        // arithmetic.
        if (ad.creativeType == CreativeType.MOVIE && ad.movieDuration > 0) {
            movieFirstQuarterBeacon = new Beacon(BeaconKind.MOVIE, BeaconCondition.MOVIE_POSITION, ad.movieDuration / 4, 0);
            movieMidpointBeacon = new Beacon(BeaconKind.MOVIE, BeaconCondition.MOVIE_POSITION, ad.movieDuration / 2, 0);
            movieThirdQuarterBeacon = new Beacon(BeaconKind.MOVIE, BeaconCondition.MOVIE_POSITION, ad.movieDuration * 3L / 4, 0);
            beaconSet.add(movieFirstQuarterBeacon);
            beaconSet.add(movieMidpointBeacon);
            beaconSet.add(movieThirdQuarterBeacon);
        }

        // HashSet iteration order is unspecified, so these triggers, and their callbacks within
        // one call, do not follow insertion order.
        for (Beacon beacon : beaconSet) {
            triggers.add(
                    new BeaconTrigger(logger, beacon, new BeaconCallback(this, dispatcher), ad.cacheInfo));
        }

        this.triggers = triggers;

        this.firstQuarterBeacon = movieFirstQuarterBeacon;
        this.midpointBeacon = movieMidpointBeacon;
        this.thirdQuarterBeacon = movieThirdQuarterBeacon;
    }

    /**
     * MOVIE_POSITION beacons fire as soon as positionMs reaches their threshold and report
     * positionMs. Other MOVIE beacons sum the forward steps between consecutive calls; the first
     * call only starts the count.
     */
    public void onMoviePosition(long positionMs) {
        for (BeaconTrigger trigger : triggers) {
            if (trigger.fired) {
                continue;
            }

            Beacon beacon = trigger.beacon;
            // only movie beacons are handled
            if (beacon.kind != BeaconKind.MOVIE) {
                continue;
            }

            // position beacons fire once positionMs reaches the requested threshold
            if (beacon.condition == BeaconCondition.MOVIE_POSITION) {
                if (positionMs >= beacon.thresholdMs) {
                    trigger.fired = true;
                    trigger.callback.onTriggered(positionMs, beacon);
                }
                continue;
            }

            // accumulate played time for the other movie beacons
            if (trigger.counting) {
                if (positionMs >= trigger.lastPositionMs) {
                    // "normal" case
                    trigger.accumulatedMs += (positionMs - trigger.lastPositionMs);
                } else {
                    // likely seeked to back, the elapsed time is not counted
                    trigger.counting = true;
                }
            } else {
                trigger.counting = true;
            }

            // For example, calls at 0, 1000 and 3000 accumulate 0, 1000 and 3000, so a threshold
            // of 2000 fires on the third call and reports 3000. A forward jump counts in full:
            // going from 1000 to 9000 adds 8000.
            if (trigger.accumulatedMs >= trigger.beacon.thresholdMs) {
                trigger.trigger(trigger.accumulatedMs);
            }

            // Stored even on the call that starts counting, so the next step is measured from
            // here.
            trigger.lastPositionMs = positionMs;
        }
    }

    /**
     * Every unfired MOVIE_POSITION beacon fires here with the estimated duration as its position,
     * even if its threshold was never reached. Accumulating MOVIE beacons stay unfired.
     */
    public void onMovieEnd(long estimatedMovieDuration) {
        for (BeaconTrigger trigger : triggers) {
            if (trigger.fired) {
                continue;
            }

            Beacon beacon = trigger.beacon;
            // only movie beacons are handled
            if (beacon.kind != BeaconKind.MOVIE) {
                continue;
            }

            // only position beacons are fired at the end of the movie
            if (beacon.condition != BeaconCondition.MOVIE_POSITION) {
                continue;
            }

            if (estimatedMovieDuration < beacon.thresholdMs) {
                trigger.logger.log(String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d", trigger.adInfo.getCcid(), trigger.beacon.thresholdMs, estimatedMovieDuration));
            }

            // fire with the estimated movie duration
            trigger.fired = true;
            trigger.callback.onTriggered(estimatedMovieDuration, trigger.beacon);
        }
    }

    /**
     * Counting MOVIE triggers stop counting, so the next onMoviePosition call only restarts them
     * and the gap adds nothing.
     */
    public void resetSuccession() {
        for (BeaconTrigger trigger : triggers) {
            if (trigger.fired) {
                continue;
            }

            Beacon beacon = trigger.beacon;
            // only movie beacons are handled
            if (beacon.kind != BeaconKind.MOVIE) {
                continue;
            }

            // see if counting is in progress
            if (!trigger.counting) {
                continue;
            }

            // A SUCCESSION beacon at 4000 accumulated drops back to 0. A beacon with any other
            // condition keeps its 4000 and resumes from there.
            if (beacon.condition == BeaconCondition.SUCCESSION) {
                trigger.accumulatedMs = 0;
            }
            trigger.counting = false;
        }
    }

    /**
     * While the sample matches a REAL beacon's value, the time between consecutive samples
     * accumulates. A mismatch stops counting and clears the total for SUCCESSION beacons.
     */
    public void onRealValue(long positionMs, double value) {
        for (BeaconTrigger trigger : triggers) {
            if (trigger.fired) {
                continue;
            }

            Beacon beacon = trigger.beacon;
            // only real metadata beacons are handled
            if (beacon.kind != BeaconKind.REAL) {
                continue;
            }

            if (RealValueMatcher.matches(value, beacon.value)) {
                // counting starts
                if (trigger.counting) {
                    // A backward jump adds nothing, as for movie positions.
                    if (positionMs >= trigger.lastPositionMs) {
                        trigger.accumulatedMs += (positionMs - trigger.lastPositionMs);
                    }
                } else {
                    trigger.counting = true;
                }
                // For example, with a threshold of 3000, matching samples at 0, 2000 and 3500
                // accumulate 0, 2000 and 3500, and the beacon fires on the last one.
                if (trigger.accumulatedMs >= trigger.beacon.thresholdMs) {
                    trigger.trigger(trigger.accumulatedMs);
                }
            } else {
                // counting is reset
                if (trigger.counting) {
                    if (trigger.beacon.condition == BeaconCondition.SUCCESSION) {
                        trigger.accumulatedMs = 0;
                    }
                    trigger.counting = false;
                }
            }
            // Updated for every sample, matching or not, so after a mismatch the next matching
            // sample only restarts counting.
            trigger.lastPositionMs = positionMs;
        }
    }

}
