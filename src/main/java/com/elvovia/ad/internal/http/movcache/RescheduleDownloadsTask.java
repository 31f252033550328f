package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

/**
 * Run on the manager's handler when a stopped download may start again.
 */
public class RescheduleDownloadsTask implements Runnable {
    @NonNull public final MovieCacheManager manager;

    public RescheduleDownloadsTask(@NonNull MovieCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.rescheduleDownloads();
    }
}
