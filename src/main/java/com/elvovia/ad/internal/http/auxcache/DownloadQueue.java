package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.ad.AdResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds one priority's tasks as an ordered ready deque and an unordered waiting set, together with
 * the base delay used for their backoff.
 */
public class DownloadQueue
{
    public final long baseDelay;        // [msecs]
    public ArrayDeque<AuxiliaryResourceDownloadTask> readyTasks;
    public Set<AuxiliaryResourceDownloadTask> waitingTasks;

    public DownloadQueue(long baseDelay)
    {
        this.baseDelay = baseDelay;
        this.readyTasks = new ArrayDeque<AuxiliaryResourceDownloadTask>();
        this.waitingTasks = new HashSet<AuxiliaryResourceDownloadTask>();
    }

    public long computeBackoff() {
        if (this.waitingTasks.isEmpty()) {
            return (baseDelay << 10);       // if empty, choose the max delay
        }

        // Starting at 10 caps the shift, so levels above 10 still give the maximum delay; with a
        // 30000 base and waiting levels {2, 5}, the result is 30000 << 2 = 120000 ms.
        int minLevel = 10;
        for (Iterator<AuxiliaryResourceDownloadTask> iter = this.waitingTasks.iterator(); iter.hasNext();) {
            AuxiliaryResourceDownloadTask task = iter.next();
            minLevel = Math.min(minLevel, task.backoffLevel);
        }

        return (baseDelay << minLevel);
    }

    /**
     * Each waiting task gains one backoff level, gets its skipped resources back at the end of
     * pendingResources and rejoins the end of the ready deque; the waiting set is then replaced by
     * an empty one.
     */
    public void requeueWaiting() {
        for (Iterator<AuxiliaryResourceDownloadTask> taskIter = this.waitingTasks.iterator(); taskIter.hasNext();) {
            AuxiliaryResourceDownloadTask task = taskIter.next();
            task.backoffLevel++;
            // reenqueue all resources which weren't completed earlier
            for (Iterator<AdResource> resourceIter = task.skippedResources.iterator(); resourceIter.hasNext();) {
                AdResource resource = resourceIter.next();
                task.pendingResources.addLast(resource);
            }
            task.skippedResources = new ArrayList<AdResource>();
            // requeue task in the ready queue
            this.readyTasks.addLast(task);
        }
        this.waitingTasks = new HashSet<AuxiliaryResourceDownloadTask>();
    }
}
