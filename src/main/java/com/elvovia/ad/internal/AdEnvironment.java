package com.elvovia.ad.internal;

import android.support.annotation.NonNull;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.bgtask.VastBeaconTask;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.storage.ResourceCache;

/**
 * What the SDK's parts share: the background tasks, the resource cache, the HTTP client and the
 * error reporter.
 */
public class AdEnvironment {
    @NonNull public final BackgroundTaskRunner backgroundTaskRunner;
    @NonNull public final ResourceCache storage;
    @NonNull public final HttpClient httpClient;
    @NonNull public final AdContext errorReporter;

    public AdEnvironment(@NonNull BackgroundTaskRunner backgroundTaskRunner, @NonNull ResourceCache storage,
                         @NonNull HttpClient httpClient, @NonNull AdContext errorReporter) {
        this.backgroundTaskRunner = backgroundTaskRunner;
        this.storage = storage;
        this.httpClient = httpClient;
        this.errorReporter = errorReporter;
    }

    /** Requests a tracking URL in the background, retried like the other beacons. */
    public void sendTracking(@NonNull String url) {
        backgroundTaskRunner.taskQueue.enqueue(new VastBeaconTask(url, httpClient));
        backgroundTaskRunner.runNext();
    }
}
