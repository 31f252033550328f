/*
 * Wraps each fired beacon into an AdBeacon stamped with the configured beacon URL and the ad's
 * ccid. It queues that AdBeacon as an AdBeaconTask on the shared background queue and asks the
 * runner to process it. Beyond the collaborators fixed at construction, it keeps no state.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.BeaconSerializer;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.http.HttpClient;

/**
 * Sends each beacon that an ad's BeaconManager fires to the beacon server, as an AdBeaconTask run
 * in the background.
 */
public class BeaconDispatcher {

    @NonNull private final String beaconUrl;
    @NonNull private final Ad ad;
    @NonNull private final BackgroundTaskRunner taskRunner;
    @NonNull private final BeaconSerializer serializer;
    @NonNull private final HttpClient httpClient;

    public BeaconDispatcher(@NonNull String beaconUrl, @NonNull Ad ad, @NonNull BackgroundTaskRunner taskRunner,
            @NonNull BeaconSerializer serializer, @NonNull HttpClient httpClient) {
        this.beaconUrl = beaconUrl;
        this.ad = ad;
        this.taskRunner = taskRunner;
        this.serializer = serializer;
        this.httpClient = httpClient;
    }

    public void dispatch(@NonNull String event, long positionMs, @Nullable Beacon beacon) {
        // The ccid is read from the ad's cache info at dispatch time, so each beacon carries the
        // value current when it fired.
        AdBeacon adBeacon = new AdBeacon(beaconUrl, ad.cacheInfo.getCcid(), event, positionMs, beacon);
        taskRunner.taskQueue.enqueue(new AdBeaconTask(adBeacon, serializer, httpClient));
        // Enqueuing alone runs nothing; runNext posts a queue pass to the worker's thread, so
        // dispatch returns without waiting on the network.
        taskRunner.runNext();
    }
}
