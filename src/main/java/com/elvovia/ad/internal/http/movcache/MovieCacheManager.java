package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.cache.MovieCacheListener;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one MovieDownloader per movie resource, starts at most maxDownloads of them by priority,
 * and schedules a delayed retry when none can run.
 */
public class MovieCacheManager implements MovieCacheListener {
    // the ResourceCache holding the movie cache entries
    @NonNull
    public final ResourceCache storage;
    // connection client used for the http requests
    @NonNull
    public final ConnectionClient connection;
    // the maximum number of downloads that can be active at the same time
    public final int maxDownloads;
    // List of active or queued movie downloads, each has its own priority
    // and a list of listeners.
    @NonNull
    public List<MovieDownloader> downloads;
    // A list of downloads that have been started.
    @NonNull
    public List<MovieDownloader> startedDownloads;
    // token of the currently scheduled retry; a scheduled retry only runs while it still matches
    @Nullable
    public Object pendingToken = null;
    // handler on which the downloads are scheduled
    @Nullable
    public Handler handler;
    @NonNull
    public final HandlerThread handlerThread = new HandlerThread("MovieResourceCacheDownloadManager");
    // value handed to every new download, taken from the media config
    public int preloadThreshold;

    public MovieCacheManager(
            @NonNull ResourceCache storage,
            @NonNull ConnectionClient connection) {
        this.storage = storage;
        this.connection = connection;
        this.maxDownloads = 2;
        this.downloads = new ArrayList<>();
        this.startedDownloads = new ArrayList<>();
        this.preloadThreshold = 250_000;
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
    }

    public final void clearPendingToken() {
        this.pendingToken = null;
    }

    /**
     * Clearing the pending token first turns any retry posted earlier into a no-op, because this
     * call reschedules anyway.
     */
    public static void refresh(@NonNull MovieCacheManager manager) {
        // this is called when something changes: failed downloads become waiting again
        // and downloads are rescheduled.
        manager.clearPendingToken();
        // A PLAYING download only counts when it still has an active listener and is WAITING. In
        // that case every started non-PLAYING download is cancelled to make room for it.
        boolean hasPlaying = false;
        for (MovieDownloader download : manager.downloads) {
            if (download.getPriority() == DownloadPriority.PLAYING &&
                    download.hasListeners() && download.isWaiting()) {
                hasPlaying = true;
                break;
            }
        }
        if (hasPlaying) {
            // if we have a 'playing' type download waiting, we will stop current preloads
            for (MovieDownloader download : manager.startedDownloads) {
                if (download.getPriority() != DownloadPriority.PLAYING) {
                    download.cancelRequest();
                }
            }
        }
        // retry() moves FAILED downloads back to WAITING and raises their retry count, which
        // doubles their next retry delay.
        for (MovieDownloader download : manager.downloads) {
            download.retry();
        }
        manager.rescheduleDownloads();
    }

    public final void rescheduleDownloads() {
        // choose the 'maxDownloads' with highest priority and let them start
        // if a download has no active listeners, remove it

        List<MovieDownloader> newDownloads = new ArrayList<>();
        // Downloads that are FINISHED or whose listeners are all inactive are dropped here. This
        // is the only place in this class where entries leave the list.
        for (MovieDownloader download : downloads) {
            if (download.hasListeners()) {
                newDownloads.add(download);
            }
        }
        downloads = newDownloads;
        // Each round picks the highest-priority WAITING download; ties keep the earlier one in
        // list order because the comparison is strict. start() returns false only once the
        // download has left WAITING, so it is not picked again.
        while (startedDownloads.size() < maxDownloads) {
            MovieDownloader next = null;
            for (MovieDownloader download : downloads) {
                if (download.isWaiting() && (next == null ||
                        DownloadPriority.compare(download.getPriority(), next.getPriority()) > 0)) {
                    next = download;
                }
            }
            // if we can't find any suitable preloads, we just quit this loop
            if (next == null) {
                break;
            }
            // we will try to start downloading the selected one
            if (next.start()) {
                startedDownloads.add(next);
            }
        }
        // if no download is ready, we will compute the shortest retry delay amongst all those that
        // have failed, and so we will schedule a retry
        if (startedDownloads.isEmpty()) {
            // Long.MAX_VALUE means no failed download was found, and then nothing is scheduled.
            // Example: delays of 2000 and 800 ms schedule one check after 800 ms.
            long nextRetryDelay = Long.MAX_VALUE;
            for (MovieDownloader download : downloads) {
                if (download.hasListeners() && download.isFailed()) {
                    nextRetryDelay = Math.min(nextRetryDelay, download.getRetryDelay());
                }
            }
            if (nextRetryDelay != Long.MAX_VALUE) {
                // A fresh token replaces the previous one, so only the latest posted
                // CheckTokenTask can trigger a refresh. handler must be set before this point.
                pendingToken = new Object();
                handler.postDelayed(new CheckTokenTask(this, pendingToken), nextRetryDelay);
            }
        }
    }

    /**
     * Returns success(true) when the listener was attached, success(false) when nothing was
     * needed, and a failure when the cached size cannot be read. In the failure case no download
     * is created.
     */
    @NonNull
    public final Result<Boolean> addDownload(@NonNull AdResource downloadUrl, @NonNull CacheStore cacheStore,
                                @NonNull MovieListener listener) {
        // nothing to do if the listener is gone or the data is already cached
        if (!listener.isActive() || cacheStore.isComplete()) {
            return Result.success(false);
        }
        // look for a download that serves that URL.
        MovieDownloader existingDownload = null;
        for (MovieDownloader download: downloads) {
            // Matching is by resource, so several ads sharing a movie share one download and its
            // listeners.
            if (download.ad.equals(downloadUrl)) {
                existingDownload = download;
                break;
            }
        }
        // if we didn't find an existing download,
        if (existingDownload == null) {
            // we create a new one
            final Result<Integer> sizeResult = cacheStore.getCachedSize();
            if (!sizeResult.success) {
                return Result.failure(sizeResult.error);
            }
            // The download resumes at the cached size. preloadThreshold becomes the download's
            // byteLimit.
            existingDownload =
                    new MovieDownloader(downloadUrl, cacheStore, sizeResult.value,
                            connection, this, preloadThreshold);
            downloads.add(existingDownload);
        }
        existingDownload.addListener(listener);
        return Result.success(true);
    }

    /**
     * Runs the checks for an ad-driven request before attaching a RequestMovieListener.
     * success(false) means nothing was queued.
     */
    @NonNull
    public final Result<Boolean> requestDownload(@NonNull HttpRequestContext request) {
        // these checks make sure that the object referenced is still alive
        Ad ad = request.getAd();
        // only movie creatives are downloaded here
        if (ad == null || !request.hasLiveReference() ||
                ad.creativeType != CreativeType.MOVIE) {
            return Result.success(false);
        }
        // get a pointer to the cache entry associated to the given video
        final AdResource movieUrl = ad.movieUrl;
        final CacheStore cacheStore = storage.getEntry(movieUrl);
        // if we already have the data, there is nothing to do
        if (cacheStore.isComplete()) {
            return Result.success(false);
        }
        // if we already have some data, but
        // we already have all of the preloading data, then don't download anything
        Result<Integer> res = cacheStore.getCachedSize();
        if (!res.success) {
            return Result.failure(res.error);
        }
        // Example: a byteLimit of 500,000 with 500,000 bytes cached means the preload is done. Ads
        // without a preload limit always continue.
        boolean alreadyPreloaded = ad.hasPreloadLimit() &&
                res.value >= ad.preloadConfig.byteLimit;
        if (alreadyPreloaded) {
            return Result.success(false);
        }
        // Finally, we can create or find the MovieDownloader that can serve this request
        return addDownload(movieUrl, cacheStore, new RequestMovieListener(request));
    }

    /**
     * A new threshold only reaches downloads created afterwards; existing MovieDownloaders keep
     * their value.
     */
    @Override
    public void onMediaConfig(@NonNull MediaConfig mediaConfig) {
        this.preloadThreshold = mediaConfig.videoThreshold;
    }
}
