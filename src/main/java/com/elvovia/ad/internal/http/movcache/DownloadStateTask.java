package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

/**
 * Run on the manager's handler when a download changed state: a download that no longer runs
 * leaves the started downloads, and the manager schedules again.
 */
public class DownloadStateTask implements Runnable {
    @NonNull public final MovieCacheManager manager;
    @NonNull public final MovieDownloader downloader;

    public DownloadStateTask(@NonNull MovieCacheManager manager, @NonNull MovieDownloader downloader) {
        this.manager = manager;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        boolean running;
        synchronized (downloader.lock) {
            running = downloader.state == MovieDownloader.State.RUNNING;
        }
        if (!running) {
            manager.startedDownloads.remove(downloader);
        }
        manager.rescheduleDownloads();
    }
}
