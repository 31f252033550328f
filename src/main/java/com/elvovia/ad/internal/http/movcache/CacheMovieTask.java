/*
 * Queues a movie download for a partial movie cache. For a movie creative it looks up the cache
 * entry for the ad's movie URL, wraps the target in a PLAYING-priority PartialCacheListener and
 * hands both to addDownload. It refreshes the manager only when a listener was actually attached.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.util.Result;

public class CacheMovieTask implements Runnable {
    @NonNull
    public final MovieCacheManager manager;

    @NonNull
    public final AdContext context;

    @NonNull
    public final PartialCacheTarget listener;

    public CacheMovieTask(@NonNull MovieCacheManager manager, @NonNull AdContext context,
                   @NonNull PartialCacheTarget listener) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        Ad ad = context.ad;
        if (ad.creativeType == CreativeType.MOVIE) {
            final AdResource movie_url = ad.movieUrl;
            CacheStore entry = manager.storage.getEntry(movie_url);
            PartialCacheListener partialListener = new PartialCacheListener(context, listener);
            final Result<Boolean> result = manager.addDownload(movie_url, entry, partialListener);
            // A failure (unreadable cached size) or success(false) (inactive listener or complete
            // entry) skips the refresh and leaves the queue as it is.
            if (result.success && result.value) {
                MovieCacheManager.refresh(manager);
            }
        }
    }
}
