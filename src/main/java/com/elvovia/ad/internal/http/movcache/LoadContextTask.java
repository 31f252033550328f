/*
 * Requests a LOADED-priority download for the ad behind an ad context. requestDownload runs the
 * movie, liveness and preload-limit checks and attaches a RequestMovieListener. Only an attached
 * listener triggers a refresh.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.util.Result;

public class LoadContextTask implements Runnable {
    @NonNull
    public final MovieCacheManager manager;

    @NonNull
    public final AdContext context;

    public LoadContextTask(@NonNull MovieCacheManager manager, @NonNull AdContext context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // The request context is built from the ad context alone, with no ad passed directly.
        HttpRequestContext req = new HttpRequestContext(null, context, DownloadPriority.LOADED);
        Result<Boolean> result = manager.requestDownload(req);
        if (result.success && result.value) {
            MovieCacheManager.refresh(manager);
        }
    }
}
