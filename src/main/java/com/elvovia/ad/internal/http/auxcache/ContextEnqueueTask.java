/*
 * Runnable that builds a LOADED-priority download task for an ad context, appends it to the
 * manager's loaded queue and updates the downloaders. The request holds the context only weakly.
 * Nothing is queued when the context yields no ad or the ad has nothing to fetch.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;

public class ContextEnqueueTask implements Runnable
{
    @NonNull public final AuxiliaryResourceDownloadManager manager;
    @NonNull public final AdContext adContext;

    public ContextEnqueueTask(@NonNull AuxiliaryResourceDownloadManager manager, @NonNull AdContext adContext)
    {
        this.manager = manager;
        this.adContext = adContext;
    }

    @Override
    public void run()
    {
        HttpRequestContext context = new HttpRequestContext(null, this.adContext, DownloadPriority.LOADED);
        AuxiliaryResourceDownloadTask task = this.manager.createDownloadTask(context);
        if (task != null) {
            this.manager.loadedQueue.readyTasks.addLast(task);
            AuxiliaryResourceDownloadManager.updateDownloaders(this.manager);
        }
    }
}
