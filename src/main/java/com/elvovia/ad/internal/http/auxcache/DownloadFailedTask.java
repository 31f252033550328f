package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * Run on the manager's handler when a download failed: each of its tasks keeps the resource as
 * skipped and waits in its queue until the back-off requeues it.
 */
public class DownloadFailedTask implements Runnable {
    @NonNull public final AuxiliaryResourceDownloadManager manager;
    @NonNull public final AuxiliaryResourceDownloader downloader;
    @NonNull public final AdError error;

    public DownloadFailedTask(@NonNull AuxiliaryResourceDownloadManager manager,
                              @NonNull AuxiliaryResourceDownloader downloader, @NonNull AdError error) {
        this.manager = manager;
        this.downloader = downloader;
        this.error = error;
    }

    @Override
    public void run() {
        for (AuxiliaryResourceDownloadTask task : downloader.tasks) {
            task.skippedResources.add(downloader.resource);
            DownloadQueue queue = manager.queueFor(task.request.priority);
            queue.readyTasks.remove(task);
            queue.waitingTasks.add(task);
        }
        manager.scheduleDownloads(downloader);
    }
}
