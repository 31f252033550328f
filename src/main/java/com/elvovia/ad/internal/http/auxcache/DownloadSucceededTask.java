package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;

/**
 * Run on the manager's handler once a downloader's resource is cached: its slot goes to the next
 * resource.
 */
public class DownloadSucceededTask implements Runnable {
    @NonNull public final AuxiliaryResourceDownloadManager manager;
    @NonNull public final AuxiliaryResourceDownloader downloader;

    public DownloadSucceededTask(@NonNull AuxiliaryResourceDownloadManager manager, @NonNull AuxiliaryResourceDownloader downloader) {
        this.manager = manager;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        manager.scheduleDownloads(downloader);
    }
}
