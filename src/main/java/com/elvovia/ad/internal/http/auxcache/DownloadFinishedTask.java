package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;

/**
 * Run on the manager's handler when a download ended without caching its resource (cancelled, or
 * the response stopped short): its tasks get the resource back to fetch again.
 */
public class DownloadFinishedTask implements Runnable {
    @NonNull public final AuxiliaryResourceDownloadManager manager;
    @NonNull public final AuxiliaryResourceDownloader downloader;

    public DownloadFinishedTask(@NonNull AuxiliaryResourceDownloadManager manager, @NonNull AuxiliaryResourceDownloader downloader) {
        this.manager = manager;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        for (AuxiliaryResourceDownloadTask task : downloader.tasks) {
            task.pendingResources.addFirst(downloader.resource);
            DownloadQueue queue = manager.queueFor(task.request.priority);
            if (!queue.readyTasks.contains(task) && !queue.waitingTasks.contains(task)) {
                queue.readyTasks.addLast(task);
            }
        }
        manager.scheduleDownloads(downloader);
    }
}
