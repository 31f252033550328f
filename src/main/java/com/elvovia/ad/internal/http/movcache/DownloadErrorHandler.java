/*
 * Forwards each DownloadCallback call unchanged to the MovieDownloader given at construction: a
 * request error goes to its onRequestError, and a retry request to its scheduleRetry.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * The DownloadCallback that a MovieDownloader hands to its listeners.
 */
public class DownloadErrorHandler implements DownloadCallback {
    @NonNull public final MovieDownloader downloader;

    public DownloadErrorHandler(@NonNull MovieDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onRequestError(@NonNull AdError error) {
        downloader.onRequestError(error);
    }

    @Override
    public void scheduleRetry() {
        downloader.scheduleRetry();
    }
}
