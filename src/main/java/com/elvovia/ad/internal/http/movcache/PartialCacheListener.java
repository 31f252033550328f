/*
 * Forwards download events from a MovieDownloader to a partial movie cache, holding the target
 * only weakly. Once the target is collected, every notification does nothing and canServe returns
 * false. Priority is always PLAYING, and activity and preloadability come from a request context
 * built from the ad context.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.movie.partialcache.PartialMovieCache;

import java.lang.ref.WeakReference;

/**
 * Simple adapter class that routes MovieListener calls from the
 * {@link com.elvovia.ad.internal.http.movcache.MovieCacheManager}
 * to a {@link com.elvovia.ad.internal.movie.partialcache.PartialMovieCache}.
 */
public class PartialCacheListener implements MovieListener {
    public PartialCacheListener(@NonNull AdContext context, @NonNull PartialCacheTarget listener) {
        // PLAYING priority lets refresh cancel lower-priority started downloads while this
        // listener's download is waiting.
        this.request = new HttpRequestContext(null, context, DownloadPriority.PLAYING);
        this.listener = new WeakReference<>(listener);
    }

    public final HttpRequestContext request;
    // held weakly
    public final WeakReference<PartialCacheTarget> listener;

    @Override
    public void onDownloadComplete() {
        PartialCacheTarget listener = this.listener.get();
        if (listener != null) {
            ((PartialMovieCache) listener).onDownloadComplete();
        }
    }

    @Override
    public void onDownloadStart(int nextOffsetToDownload, boolean fileCompleted,
                                @NonNull DownloadCallback callback, boolean isBlocked) {
        PartialCacheTarget listener = this.listener.get();
        if (listener != null) {
            ((PartialMovieCache) listener).onDownloadStart(nextOffsetToDownload, fileCompleted, callback, isBlocked);
        }
    }

    @Override
    public void onData(byte[] data, int offset, int length, int dataStartPoint) {
        PartialCacheTarget listener = this.listener.get();
        if (listener != null) {
            ((PartialMovieCache) listener).onData(data, offset, length, dataStartPoint);
        }
    }

    @Override
    public boolean canServe(int nextDownloadOffset) {
        PartialCacheTarget listener = this.listener.get();
        if (listener != null) {
            return ((PartialMovieCache) listener).canServe(nextDownloadOffset);
        }
        // A collected target needs no data, so onCompleted won't start another request on its
        // behalf.
        return false;
    }

    @Override
    public void onStop() {
        PartialCacheTarget listener = this.listener.get();
        if (listener != null) {
            ((PartialMovieCache) listener).onDownloadStop();
        }
    }

    @Override
    public boolean isPreloadable() {
        Ad ad = request.getAd();
        // Preloadable only while the ad is alive and has no preload limit. Adding such a listener
        // marks the download partial, so its later HTTP calls carry no byte limit.
        if (ad == null || !request.hasLiveReference()) {
            return false;
        }
        if (ad.hasPreloadLimit()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isActive() {
        // Once the reference is gone, addListener drops this listener, and rescheduleDownloads
        // removes the download if no listener is active.
        return request.hasLiveReference();
    }

    @Override
    @NonNull
    public DownloadPriority getPriority() {
        return request.priority;
    }
}
