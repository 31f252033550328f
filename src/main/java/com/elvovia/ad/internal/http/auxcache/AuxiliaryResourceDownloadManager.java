/*
 * Schedules background downloads of ads' auxiliary resources, with at most maxConcurrent (3)
 * downloaders active at a time. Tasks sit in three DownloadQueues ranked PLAYING, LOADED, DEFAULT.
 * scheduleDownloads takes the first uncached resource of the head task in the highest non-empty
 * ready queue, then either attaches the task to a downloader already fetching that resource or
 * starts a new one. When nothing is ready and no downloader is active, the manager stops running.
 * If tasks are waiting, it then posts a delayed resume on its own HandlerThread, timed by that
 * queue's backoff.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.context.SdkContext;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.storage.ResourceCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuxiliaryResourceDownloadManager
{
    /**
     * Runs on the manager's own thread: delayed resumes run here, and downloaders post their
     * failed, succeeded and finished notices here.
     */
    @Nullable
    public Handler handler;

    @NonNull
    public final HandlerThread thread;
    @NonNull public final SdkContext sdkContext;
    @NonNull public final ResourceCache storage;
    @NonNull public final ConnectionClient connector;
    public final int maxConcurrent;

    /**
     * Identity token of the latest scheduled resume; replacing or clearing it turns older delayed
     * callbacks into no-ops.
     */
    @Nullable public Object pendingToken;
    /**
     * Set by resume and cleared only in scheduleDownloads, when no task is ready and no downloader
     * is active.
     */
    public boolean running;
    /**
     * Active downloaders, at most one per resource, since scheduleDownloads joins an existing one
     * before creating another; each can serve several tasks.
     */
    public List<AuxiliaryResourceDownloader> downloaders;
    public DownloadQueue defaultQueue;
    public DownloadQueue loadedQueue;
    public DownloadQueue playingQueue;

    public AuxiliaryResourceDownloadManager(
            @NonNull SdkContext sdkContext,
            @NonNull ResourceCache storage,
            @NonNull ConnectionClient connector)
    {
        this.thread = new HandlerThread("AuxiliaryResourceCacheDownloadManager");
        this.sdkContext = sdkContext;
        this.storage = storage;
        this.connector = connector;
        this.maxConcurrent = 3;
        this.pendingToken = null;
        this.running = false;
        this.downloaders = new ArrayList<AuxiliaryResourceDownloader>();
        // Base backoff delays in milliseconds, doubled per backoff level by computeBackoff: 30000
        // for DEFAULT and LOADED, 500 for PLAYING.
        this.defaultQueue = new DownloadQueue(30000);
        this.loadedQueue = new DownloadQueue(30000);
        this.playingQueue = new DownloadQueue(500);
        this.thread.start();
        // getLooper blocks until the thread started just above has its looper, so the handler is
        // bound to that thread.
        this.handler = new Handler(this.thread.getLooper());
    }

    public static void updateDownloaders(AuxiliaryResourceDownloadManager instance)
    {
        // Clearing the token voids any delayed resume. If downloads are idle, or no PLAYING task
        // is ready, resume takes over, and it returns at once when downloads are already running.
        instance.clearPendingTimeout();
        if (!instance.running || instance.playingQueue.readyTasks.isEmpty()) {
            instance.resume();
            return;
        }

        // make room for PLAYING tasks by cancelling downloaders that serve none of them
        for (Iterator<AuxiliaryResourceDownloader> downloaderIter = instance.downloaders.iterator(); downloaderIter.hasNext();) {
            AuxiliaryResourceDownloader downloader = downloaderIter.next();
            boolean containsPlaying = false;
            // does tasks contain at least one PLAYING task?
            for (Iterator<AuxiliaryResourceDownloadTask> taskIter = downloader.tasks.iterator(); taskIter.hasNext();) {
                AuxiliaryResourceDownloadTask task = taskIter.next();
                if (task.request.priority == DownloadPriority.PLAYING) {
                    containsPlaying = true;
                    break;
                }
            }
            if (!containsPlaying) {
                // Cancelled downloaders are not removed from the list here, so their slots stay
                // taken until their own callbacks report back.
                downloader.cancel();
            }
        }
    }

    /**
     * Does nothing if already running. Otherwise it moves every waiting task back to ready, raising
     * its backoff level, and starts downloads.
     */
    public final void resume()
    {
        if (this.running) {
            return;
        }
        // running is set before scheduling, which may set it back to false when nothing turns out
        // to be ready.
        this.running = true;
        // Waiting tasks in all three queues return to ready with one more backoff level, so
        // scheduling can consider them.
        this.defaultQueue.requeueWaiting();
        this.loadedQueue.requeueWaiting();
        this.playingQueue.requeueWaiting();
        this.scheduleDownloads(null);
    }

    public final void scheduleDownloads(@Nullable AuxiliaryResourceDownloader downloader)
    {
        if (downloader != null) {
            // Removing the downloader that just ended frees its slot before the loop refills up to
            // maxConcurrent.
            this.downloaders.remove(downloader);
        }
        while (this.downloaders.size() < this.maxConcurrent) {
            DownloadQueue readyQueue = null;
            // Priority is strict: PLAYING before LOADED before DEFAULT, each queue served from its
            // head.
            if (!this.playingQueue.readyTasks.isEmpty()) {
                readyQueue = this.playingQueue;
            } else if (!this.loadedQueue.readyTasks.isEmpty()) {
                readyQueue = this.loadedQueue;
            } else if (!this.defaultQueue.readyTasks.isEmpty()) {
                readyQueue = this.defaultQueue;
            }
            if (readyQueue == null) {
                // With downloaders still active, the method just returns and the manager stays
                // running.
                if (this.downloaders.size() == 0) {
                    this.running = false;
                    // The delay comes from the highest-priority queue that has waiting tasks; for
                    // example, a waiting PLAYING task at level 1 gives 500 << 1 = 1000 ms.
                    if (!this.playingQueue.waitingTasks.isEmpty()) {
                        this.scheduleResume(this.playingQueue.computeBackoff());
                    } else if (!this.loadedQueue.waitingTasks.isEmpty()) {
                        this.scheduleResume(this.loadedQueue.computeBackoff());
                    } else if (!this.defaultQueue.waitingTasks.isEmpty()) {
                        this.scheduleResume(this.defaultQueue.computeBackoff());
                    }
                }
                return;
            }

            // The task stays at the head while resources remain, so one task can get several
            // downloaders before the next task is looked at.
            AuxiliaryResourceDownloadTask task = readyQueue.readyTasks.peekFirst();

            // take the next resource that is not cached yet
            AdResource resource = null;
            // A task whose ad and context have both been collected is dropped without downloading
            // anything.
            if (task.request.hasLiveReference()) {
                while (!task.pendingResources.isEmpty()) {
                    resource = task.pendingResources.pollFirst();
                    // Cached resources are discarded; the first uncached one is moved to
                    // completedResources as soon as it is handed out, before its download has run.
                    if (!task.storage.getEntry(resource).isCached()) {
                        task.completedResources.add(resource);
                        break;
                    }
                    resource = null;
                }
            }

            if (resource == null) {
                // No resource left means the task is fully handed out, so it leaves the ready
                // queue.
                readyQueue.readyTasks.pollFirst();
                continue;
            }

            boolean addTask = false;
            for (Iterator<AuxiliaryResourceDownloader> iter = this.downloaders.iterator(); iter.hasNext();) {
                AuxiliaryResourceDownloader loopDownloader = iter.next();
                // A downloader already fetching the same resource also takes this task, so the
                // resource is fetched once.
                if (loopDownloader.resource.equals(resource)) {
                    loopDownloader.tasks.add(task);
                    addTask = true;
                    break;
                }
            }
            if (addTask) {
                continue;
            }
            CacheStore entry = this.storage.getEntry(resource);
            AuxiliaryResourceDownloader newDownloader =
                    new AuxiliaryResourceDownloader(resource, entry, task, this.connector, this);
            // start runs on the caller's thread and can post an error notice to the handler
            // straight away.
            newDownloader.start();
            this.downloaders.add(newDownloader);
        }
        return;
    }

    @Nullable
    public final AuxiliaryResourceDownloadTask createDownloadTask(@NonNull HttpRequestContext requestContext)
    {
        // Returns null when the ad has been collected or has no resource to fetch.
        Ad ad = requestContext.getAd();
        if (ad == null) {
            return null;
        }
        List<AdResource> resources = new ArrayList<AdResource>();
        for (Iterator<AdResource> iter = ad.resources.iterator(); iter.hasNext();) {
            AdResource resource = iter.next();
            // Only a MOVIE creative's main resource is left out; for example, a MOVIE ad with
            // [main, image] yields a task for [image] alone.
            if (!resource.equals(ad.mainResource) || ad.creativeType != CreativeType.MOVIE) {
                resources.add(resource);
            }
        }
        if (resources.isEmpty()) {
            return null;
        }
        return new AuxiliaryResourceDownloadTask(requestContext, this.storage, resources, this.sdkContext);
    }

    @NonNull
    public final DownloadQueue queueFor(@NonNull DownloadPriority priority)
    {
        switch (priority) {
            case DEFAULT:
                return this.defaultQueue;
            case LOADED:
                return this.loadedQueue;
            case PLAYING:
                return this.playingQueue;
            default:
                // Reached only by a priority outside the three handled cases.
                throw new RuntimeException(String.format("Unknown DownloadRequesterPriority: %s", priority.name()));
        }
    }

    public final void clearPendingTimeout()
    {
        this.pendingToken = null;
    }

    public final void scheduleResume(long delay)
    {
        // A fresh Object for each call gives every delayed callback a distinct identity to compare
        // against the current token.
        this.pendingToken = new Object();
        final Object token = this.pendingToken;
        // the token check drops this callback when another one has been scheduled or cleared since
        this.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (token.equals(AuxiliaryResourceDownloadManager.this.pendingToken)) {
                    AuxiliaryResourceDownloadManager.this.clearPendingTimeout();
                    AuxiliaryResourceDownloadManager.this.resume();
                }
            }
        }, delay);
    }
}
