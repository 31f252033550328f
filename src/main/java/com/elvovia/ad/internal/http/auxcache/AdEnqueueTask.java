/*
 * Runnable that turns each ad in a list into a DEFAULT-priority download task and appends the task
 * to the manager's default ready queue. Ads that yield no task are skipped: the ad is gone, or it
 * has nothing to fetch. The request context holds each ad only weakly, so a queued task can later
 * find its ad collected. The downloaders are updated once after the loop, and only if at least one
 * task was added.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.http.DownloadPriority;

import java.util.Iterator;
import java.util.List;

public class AdEnqueueTask implements Runnable
{
    @NonNull public final AuxiliaryResourceDownloadManager manager;
    @NonNull public final List<Ad> ads;

    public AdEnqueueTask(@NonNull AuxiliaryResourceDownloadManager manager, @NonNull List<Ad> ads)
    {
        this.manager = manager;
        this.ads = ads;
    }

    @Override
    public void run()
    {
        boolean hasUpdates = false;
        for (Iterator<Ad> iter = this.ads.iterator(); iter.hasNext(); ) {
            Ad ad = iter.next();
            HttpRequestContext context = new HttpRequestContext(ad, null, DownloadPriority.DEFAULT);
            AuxiliaryResourceDownloadTask task = this.manager.createDownloadTask(context);
            if (task != null) {
                this.manager.defaultQueue.readyTasks.addLast(task);
                hasUpdates = true;
            }
        }
        if (hasUpdates) {
            AuxiliaryResourceDownloadManager.updateDownloaders(this.manager);
        }
    }
}
