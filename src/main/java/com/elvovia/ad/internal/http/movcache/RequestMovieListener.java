/*
 * Listener attached by requestDownload for ad-driven downloads. It ignores every download event
 * and only tells the downloader whether the ad still needs data, at which priority, and whether it
 * may be fetched without a byte limit.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;

public class RequestMovieListener implements MovieListener {
    @NonNull
    public HttpRequestContext request;

    public RequestMovieListener(@NonNull HttpRequestContext request) {
        this.request = request;
    }

    @Override
    public void onDownloadComplete() {
        // do nothing
    }

    @Override
    public void onDownloadStart(int nextOffsetToDownload, boolean fileCompleted,
                                @NonNull DownloadCallback callback, boolean isBlocked) {
        // do nothing
    }

    @Override
    public void onData(byte[] data, int offset, int length, int dataStartPoint) {
        // do nothing
    }

    @Override
    public boolean canServe(int nextDownloadOffset) {
        Ad ad = request.getAd();
        if (ad == null || !request.hasLiveReference()) {
            return false;
        }
        // Data at or past the preload limit isn't needed. For example, a limit of 300000 with next
        // offset 300000 returns false, so onCompleted stops unless another listener needs more.
        if (ad.hasPreloadLimit() &&
                nextDownloadOffset >= ad.preloadConfig.byteLimit) {
            return false;
        }
        return true;
    }

    @Override
    public void onStop() {
        // do nothing
    }

    @Override
    public boolean isPreloadable() {
        Ad ad = request.getAd();
        if (ad == null || !request.hasLiveReference()) {
            return false;
        }
        // A preload limit rules out unlimited calls, which would fetch past the limit.
        if (ad.hasPreloadLimit()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isActive() {
        return request.hasLiveReference();
    }

    @Override
    @NonNull
    public DownloadPriority getPriority() {
        return request.priority;
    }
}
