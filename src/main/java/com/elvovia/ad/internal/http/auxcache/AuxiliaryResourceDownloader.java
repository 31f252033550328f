/*
 * Downloads one resource into its CacheStore on behalf of one or more tasks and reports the
 * outcome to the manager's handler. start reads how many bytes the cache already holds and starts
 * an HttpCall with that count. The callbacks then open a FileWriter at the offset the response
 * begins from and post each received chunk to the writer's handler. On completion they either post
 * a ResourceCacheTask or report the download finished. The lock guards the state shared between
 * start or cancel and the threads the callbacks arrive on. Only the first error is reported; after
 * it, success and finished notices are dropped.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.cache.ResourceCacheTask;
import com.elvovia.ad.internal.http.client.HttpCall;
import com.elvovia.ad.internal.http.client.HttpCallback;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

public class AuxiliaryResourceDownloader implements HttpCallback, FileWriter.WriteListener, CacheStore.ResourceCacheListener
{
    @NonNull
    public final AdResource resource;
    @NonNull public final CacheStore cache;
    @NonNull public final List<AuxiliaryResourceDownloadTask> tasks;
    @NonNull public final ConnectionClient connector;
    @NonNull public final AuxiliaryResourceDownloadManager manager;
    @NonNull public final Object lock;

    // the following values are guarded by lock
    @Nullable public HttpCall client;
    @Nullable public FileWriter writer;
    /**
     * Bytes already cached when the request started; a ranged response must begin at or before it,
     * and a verified size must equal it.
     */
    public int expectedSize;
    /**
     * Whether the written data makes up the whole resource; onCompleted uses it to choose between
     * marking the resource cached and only reporting the download finished.
     */
    public boolean downloadComplete;
    public boolean cancelled;
    public boolean errorReported;


    public void start()
    {
        @Nullable AdError error =  null;
        synchronized (this.lock) {
            // A non-null client means start has already run.
            if (this.client != null) {
                error = new AdError(ErrorCode.AUXILIARY_RESOURCE_CACHE_DOWNLOADER_START_TWICE);
            }
        }

        if (error != null) {
            this.notifyError(error);
            return;
        }

        Result<Integer> requestByteCountResult = this.cache.getCachedSize();
        if (!requestByteCountResult.success) {
            this.notifyError(requestByteCountResult.error);
            return;
        }

        int requestByteCount = requestByteCountResult.value;

        HttpCall client = new HttpCall(this.resource, this, this.connector);
        synchronized (this.lock) {
            // expectedSize is stored under the lock before the call starts, so callbacks on other
            // threads see it.
            this.client = client;
            this.expectedSize = requestByteCount;
        }
        client.start(requestByteCount, 0);
    }

    public void cancel()
    {
        HttpCall client;
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            client = this.client;
            // Repeated cancel calls return early at the check above.
            this.cancelled = true;
        }
        if (client == null) {
            // client is null if either the task is completed or the task has not been started yet.
            return;
        }
        client.cancel();
    }

    public AuxiliaryResourceDownloader(
            @NonNull AdResource resource,
            @NonNull CacheStore cache,
            @NonNull AuxiliaryResourceDownloadTask task,
            @NonNull ConnectionClient connector,
            @NonNull AuxiliaryResourceDownloadManager manager)
    {
        this.resource = resource;
        this.cache = cache;
        this.tasks = new ArrayList<AuxiliaryResourceDownloadTask>();
        this.tasks.add(task);
        this.connector = connector;
        this.manager = manager;
        this.lock = new Object();
        this.client = null;
        this.writer = null;
        this.expectedSize = 0;
        this.downloadComplete = false;
        this.cancelled = false;
        this.errorReported = false;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(@NonNull AdError error) {
        this.failAndCancel(error);
    }

    @Override
    public void onCacheUpdated() {
        this.notifySuccess();
    }

    @Override
    public void onCacheError(@NonNull AdError error) {
        this.failAndCancel(error);
    }

    @Override
    public void onResponseError(@NonNull AdError error) {
        FileWriter writer;
        synchronized (this.lock) {
            // Clearing client and writer under the lock means a later cancel finds no client, and
            // the writer is closed only once.
            this.client = null;
            writer = this.writer;
            this.writer = null;
        }
        if (writer != null) {
            writer.closeAsync();
        }
        this.notifyError(error);
    }

    @Override
    public void onSizeVerified(int completeSize) {
        synchronized (this.lock) {
            // If the full size equals the cached byte count, for example 2048 and 2048, nothing
            // needs writing and the download counts as complete; any other size is a mismatch
            // error.
            if (this.expectedSize == completeSize) {
                this.downloadComplete = true;
                return;
            }
        }

        this.notifyError(new AdError(ErrorCode.AUXILIARY_RESOURCE_CACHE_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE));
    }

    @Override
    public void onRangeReceived(int from, int to, int completeSize) {
        AdError error = null;
        synchronized (this.lock) {
            // the range must continue the already cached data
            if (this.expectedSize < from) {
                // For example, with 1000 bytes cached, a range starting at 1200 leaves a gap and
                // fails, while one starting at 800 is accepted and rewritten from there.
                error = new AdError(ErrorCode.AUXILIARY_RESOURCE_CACHE_DISCONTINUOUS_RESPONSE_DATA);
            }
        }
        if (error != null) {
            this.failAndCancel(error);
            return;
        }
        FileWriter writer = this.cache.openWriter(from, this);
        synchronized (this.lock) {
            this.writer = writer;
            // A range ending at the last byte completes the file: with a complete size of 5000, to
            // = 4999 gives 4999 + 1 == 5000.
            this.downloadComplete = ((to + 1) == completeSize);
        }
    }

    @Override
    public void onReadyToWrite()
    {
        // A full, non-ranged body is written from offset 0 and counts as complete once its data is
        // in.
        FileWriter writer = this.cache.openWriter(0, this);
        synchronized (this.lock) {
            this.writer = writer;
            this.downloadComplete = true;
        }
    }

    @Override
    public void onDataReceived(@NonNull byte[] buffer, int readLength)
    {
        FileWriter writer;
        synchronized (this.lock) {
            writer = this.writer;
        }
        if (writer == null) {
            // Data that arrives with no writer open fails the download.
            this.failAndCancel(new AdError(ErrorCode.AUXILIARY_RESOURCE_CACHE_RECEIVE_DATA_UNEXPECTED_WRITER_CLOSE));
        } else {
            // Each chunk is posted to the writer's handler rather than written here, so writes run
            // on that handler in arrival order.
            writer.handler.post(new FileWriteTask(writer, buffer, 0, readLength));
        }
    }

    @Override
    public void onCanceled() {
        FileWriter writer;
        synchronized (this.lock) {
            this.client = null;
            writer = this.writer;
            this.writer = null;
        }
        // writer may not exist if we did not receive any HTTP response headers yet.
        if (writer != null) {
            writer.closeAsync();
        }
        this.notifyFinished();
    }

    @Override
    public void onCompleted()
    {
        FileWriter writer;
        boolean markCached;
        synchronized (this.lock) {
            this.client = null;
            writer = this.writer;
            this.writer = null;
            markCached = this.downloadComplete;
        }
        // writer may not exist if we did not receive any HTTP response headers yet.
        if (writer != null) {
            writer.closeAsync();
        }
        // Only a complete download posts a ResourceCacheTask, with this downloader as its
        // listener; a partial one is only reported finished.
        if (markCached) {
            this.cache.handler.post(new ResourceCacheTask(this.cache, this));
        } else {
            this.notifyFinished();
        }
    }

    public final void failAndCancel(@NonNull AdError error)
    {
        HttpCall client;
        synchronized (this.lock) {
            client = this.client;
        }

        // The error is reported before cancelling, so if cancelling leads to onCanceled, its
        // finished notice is dropped because errorReported is already set.
        this.notifyError(error);

        if (client != null) {
            client.cancel();
        }
    }

    public final void notifyError(@NonNull final AdError error)
    {
        synchronized (this.lock) {
            // This check makes error reporting one-shot; notifySuccess and notifyFinished check
            // the same flag.
            if (this.errorReported) {
                return;
            }
            this.errorReported = true;
        }
        this.manager.handler.post(new DownloadFailedTask(this.manager, this, error));
    }

    public final void notifySuccess()
    {
        synchronized (this.lock) {
            if (this.errorReported) {
                return;
            }
        }
        this.manager.handler.post(new DownloadSucceededTask(this.manager, this));
    }

    public final void notifyFinished()
    {
        synchronized (this.lock) {
            if (this.errorReported) {
                return;
            }
        }
        this.manager.handler.post(new DownloadFinishedTask(this.manager, this));
    }
}
