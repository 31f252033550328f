/*
 * Queues DEFAULT-priority preload downloads for a batch of ads. It refreshes the manager once,
 * after the loop, if any request attached a listener.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import java.util.List;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.util.Result;

public class PreloadAdsTask implements Runnable {
    @NonNull
    public final MovieCacheManager manager;

    @NonNull
    public final List<Ad> ads;

    public PreloadAdsTask(@NonNull MovieCacheManager manager, @NonNull List<Ad> ads) {
        this.manager = manager;
        this.ads = ads;
    }

    @Override
    public void run() {
        boolean addedDownload = false;
        for (Ad ad : ads) {
            // The ad is passed directly, with no ad context.
            HttpRequestContext request = new HttpRequestContext(ad, null,
                    DownloadPriority.DEFAULT);
            // A failure or success(false) for one ad is ignored, so the remaining ads are still
            // requested.
            final Result<Boolean> result = manager.requestDownload(request);
            if (result.success && result.value) {
                addedDownload = true;
            }
        }
        if (addedDownload) {
            MovieCacheManager.refresh(manager);
        }
    }
}
