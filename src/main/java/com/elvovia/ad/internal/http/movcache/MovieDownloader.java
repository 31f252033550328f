package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.cache.CacheStore.ResourceCacheListener;
import com.elvovia.ad.internal.cache.ResourceCacheTask;
import com.elvovia.ad.internal.http.DownloadPriority;
import com.elvovia.ad.internal.http.client.HttpCall;
import com.elvovia.ad.internal.http.client.HttpCallback;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.FileWriter.WriteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one movie resource into its cache entry and passes the bytes on to listeners. Mutable
 * state is only touched under lock; HTTP calls, file writes and listener callbacks run outside it.
 */
public class MovieDownloader implements HttpCallback, WriteListener, ResourceCacheListener, DownloadCallback {
    public enum State {
        // no active download
        WAITING,
        // we are downloading data
        RUNNING,
        // we stopped because no listener needed more data
        STOPPING,
        // we already downloaded all data
        FINISHED,
        // we are not downloading data because there was an error.
        // the manager schedules a retry
        FAILED
    }

    // the resource we are trying to fetch
    @NonNull
    public final AdResource ad;
    // the cache entry where we write the downloaded data
    @NonNull
    public final CacheStore cache;
    // shared http connection client
    @NonNull
    public final ConnectionClient connection;
    // reference to the manager that created this object
    @NonNull
    public final MovieCacheManager manager;
    // file position reached by the data received in the current response
    public int byteCount;
    // end of the data available in the cache so far
    public int offset;
    // byte limit of each HTTP call (the preload threshold) unless the download is partial
    public final int byteLimit;
    // set once a preloadable listener was added; HTTP calls then get 0 (no limit) instead of byteLimit
    public boolean partial;
    // a list of listeners waiting for the content. Can be empty
    @NonNull
    public List<MovieListener> listeners;
    // the current HTTP call
    @Nullable
    public HttpCall call;
    // the writer used for writing to the cache entry
    @Nullable
    public FileWriter storageWriter;
    // true if the current response reaches the end of the file
    public boolean finished;
    // true if we have the full movie downloaded
    public boolean completed;
    // how many times we have retried this request
    public int retryCount;
    // guards the mutable state of this object
    @NonNull
    public final Object lock;
    // the current state
    @NonNull
    public MovieDownloader.State state;
    // the DownloadCallback handed to every listener
    @NonNull
    public final DownloadCallback callback;

    /**
     * offset is the number of bytes already cached. A cache that is already complete starts
     * FINISHED, so the manager drops this download on the next reschedule.
     */
    public MovieDownloader(@NonNull AdResource ad, @NonNull CacheStore cache, int offset,
                    @NonNull ConnectionClient connection, @NonNull MovieCacheManager manager,
                    int byteLimit) {
        this.ad = ad;
        this.cache = cache;
        this.connection = connection;
        this.manager = manager;
        this.byteLimit = byteLimit;
        this.lock = new Object();
        this.call = null;
        this.storageWriter = null;
        this.listeners = new ArrayList<>();
        this.finished = false;
        this.retryCount = 0;
        this.partial = false;
        this.offset = offset;
        this.completed = this.cache.isComplete();
        this.state = this.completed ? State.FINISHED : State.WAITING;
        this.callback = new DownloadErrorHandler(this);
    }

    /**
     * Compares by value among active listeners only, and ties keep the earlier listener. An empty
     * or fully inactive list gives DEFAULT, and the result is never lower in value than DEFAULT.
     */
    public static DownloadPriority aggregatePriority(List<MovieListener> listeners) {
        // to find the aggregate download priority, we choose the one with the maximum 'value'
        // amongst those with an active listener
        DownloadPriority priority = DownloadPriority.DEFAULT;
        for (MovieListener listener : listeners) {
            if (listener.isActive()) {
                DownloadPriority listenerPriority = listener.getPriority();
                if (priority.value - listenerPriority.value < 0) {
                    priority = listener.getPriority();
                }
            }
        }
        return priority;
    }

    // Called by the manager to start the download.
    public boolean start() {
        // it's only possible to start while we are WAITING
        int startOffset;
        boolean localPartial;
        synchronized (lock) {
            if (this.state != State.WAITING) {
                return false;
            }
            startOffset = this.offset;
            localPartial = this.partial;
        }
        // The call is created outside the lock and the state is set in a second locked block. A
        // partial download passes no byte limit (0) to the call, otherwise byteLimit.
        HttpCall localCall = new HttpCall(ad, this, connection);
        synchronized (lock) {
            this.state = State.RUNNING;
            this.call = localCall;
        }
        localCall.start(startOffset, localPartial ? 0 : byteLimit);
        return true;
    }

    /**
     * Only a RUNNING download is cancelled, and cancel() runs outside the lock. The state itself
     * is not changed here.
     */
    public void cancelRequest() {
        // cancel the request because this download should stop downloading data
        HttpCall localCall = null;
        synchronized (lock) {
            if (state != State.RUNNING) {
                return;
            }
            localCall = this.call;
        }
        // onResponseError clears the call before it marks the download failed
        if (localCall != null) {
            localCall.cancel();
        }
    }

    public void retry() {
        // this is called by the MovieCacheManager when something about the queue
        // changes, we mark this as WAITING so that we can try to restart it from
        // the scheduling code.
        synchronized (lock) {
            switch (this.state) {
                case FAILED:
                    this.state = State.WAITING;
                    // Each retry doubles the next retry delay, up to 1024 times the base delay.
                    this.retryCount++;
                    break;
                default:
                    break;
            }
        }
    }

    public DownloadPriority getPriority() {
        List<MovieListener> localListeners = null;
        synchronized (lock) {
            localListeners = this.listeners;
        }
        return aggregatePriority(localListeners);
    }

    /**
     * isPreloadable is queried before taking the lock, so no listener code runs while the lock is
     * held.
     */
    public void addListener(@NonNull MovieListener listener) {
        boolean isStopping;
        boolean isCompleted;
        int localOffset;
        boolean listenerIsPreloadable = listener.isPreloadable();

        synchronized (lock) {
            // the new list of listeners contains all of the active listeners plus this new one
            List<MovieListener> newListeners = new ArrayList<>();
            // A new list is built instead of modifying the old one because getPriority,
            // hasListeners, onDataReceived and onCompleted iterate their copy outside the lock.
            for (MovieListener existingListener : this.listeners) {
                if (existingListener.isActive()) {
                    newListeners.add(existingListener);
                }
            }
            newListeners.add(listener);
            this.listeners = newListeners;
            // a preloadable listener marks the download as 'partial'
            if (!this.partial && listenerIsPreloadable) {
                // partial is never cleared in this class, so every later HTTP call of this
                // download gets no byte limit.
                this.partial = true;
            }
            // save these values so that we can use them outside the lock
            isStopping = this.state == State.STOPPING;
            isCompleted = this.completed;
            localOffset = this.offset;
        }
        // Notify the newly added listener. If we are STOPPING and it can be served,
        // the download becomes waiting again; otherwise it is told that it is blocked.
        if (!isStopping) {
            listener.onDownloadStart(localOffset, isCompleted, callback, false);
        }
        else if (listener.canServe(localOffset)) {
            listener.onDownloadStart(localOffset, isCompleted, callback, false);
            // completeStop only acts on STOPPING: it moves the download to WAITING and posts a
            // reschedule. If the state changed since the check above, it does nothing.
            completeStop();
        }
        else {
            listener.onDownloadStart(localOffset, isCompleted, callback, true);
        }
    }

    public boolean hasListeners() {
        // if we are finished, then it is not useful to keep this around
        List<MovieListener> localListeners = null;
        synchronized (lock) {
            if (state == State.FINISHED) {
                return false;
            }
            localListeners = this.listeners;
        }
        // Iterates the copy outside the lock, because isActive may call into listener code.
        for (MovieListener listener : localListeners) {
            if (listener.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean isWaiting() {
        synchronized (lock) {
            return this.state == State.WAITING;
        }
    }

    public boolean isFailed() {
        synchronized (lock) {
            return this.state == State.FAILED;
        }
    }

    public long getRetryDelay() {
        // delay before a failed download is retried; it doubles with every retry
        List<MovieListener> localListeners;
        int localRetryCount = 0;
        synchronized (lock) {
            localListeners = this.listeners;
            localRetryCount = this.retryCount;
        }
        DownloadPriority priority = aggregatePriority(localListeners);
        long baseRetryDelay = 0;
        // The base delay depends on the aggregate priority, with 15000 ms for DEFAULT. Example: a
        // base of 1000 after 3 retries gives 1000 << 3 = 8000 ms.
        switch (priority) {
            case LOADED: baseRetryDelay = 1000L; break;
            case PLAYING: baseRetryDelay = 200L; break;
            default: baseRetryDelay = 15000L; break;
        }
        // The shift is capped at 10, so the largest delay is 15000 << 10 = 15,360,000 ms and the
        // long cannot overflow.
        return baseRetryDelay << Math.min(localRetryCount, 10);
    }

    public final void fail(@NonNull AdError error) {
        // mark this download as failed and cancel the current call
        markFailed();
        HttpCall localCall = null;
        synchronized (lock) {
            localCall = this.call;
        }
        if (localCall != null) {
            localCall.cancel();
        }
    }

    @Override
    public void onRequestError(@NonNull AdError error) {
        // Posted to the manager's handler so the scheduling reaction runs there rather than inside
        // this callback.
        markFailed();
        manager.handler.post(new DownloadStateTask(manager, this));
    }

    @Override
    public void scheduleRetry() {
        manager.handler.post(new DownloadStateTask(manager, this));
    }

    @Override
    public void onResponseError(@NonNull AdError error) {
        FileWriter localStorageWriter = null;

        // Call and writer are cleared under the lock, so any later onDataReceived would open a new
        // writer instead of reusing the closed one.
        synchronized(lock) {
            this.call = null;
            localStorageWriter = this.storageWriter;
            this.storageWriter = null;
        }

        // first close the storage
        if (localStorageWriter != null) {
            localStorageWriter.closeAsync();
        }

        markFailed();
        manager.handler.post(new DownloadStateTask(manager, this));
    }

    @Override
    public void onSizeVerified(int contentLength) {
        // A full body is only accepted when the cache already covers its whole length, so the
        // response adds nothing. Example: offset 2000 and contentLength 2000 mark the download
        // finished. Otherwise the download fails.
        synchronized (lock) {
            if (this.offset >= contentLength) {
                finished = true;
                return;
            }
        }
        fail(new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE));
    }

    @Override
    public void onRangeReceived(int rangeStart, int rangeEnd, int totalContentLength) {
        // the received data starts at the range start
        AdError err = null;
        synchronized (lock) {
            // A range starting past the cached end would leave a gap. Example: offset 1000 and
            // rangeStart 1200 fail. Range 1000-1999 of 2000 marks the download finished.
            if (offset < rangeStart) {
                err = new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA);
            }
            finished = rangeEnd + 1 == totalContentLength;
            byteCount = rangeStart;
        }
        if (err != null) {
            fail(err);
        }
    }

    @Override
    public void onReadyToWrite() {
        // An empty body counts as the end of the file.
        synchronized (lock) {
            finished = true;
            byteCount = 0;
        }
    }

    /**
     * Example: byteCount 1000, offset 1500 and length 800 give byteCount 1800. The first 500 bytes
     * are already cached, so 300 bytes from data[500] are written and sent with dataStartPoint
     * 1500.
     */
    @Override
    public void onDataReceived(@NonNull byte[] data, int length) {
        int localByteCount;
        int localStartingOffset;
        int targetWriterOffset;
        FileWriter localWriter;
        List<MovieListener> activeListeners = null;
        synchronized (lock) {
            localByteCount = byteCount;
            localStartingOffset = offset;
            byteCount += length;
            // if this data doesn't reach past what we already have, there is nothing to do
            if (byteCount <= offset) {
                return;
            }
            localWriter = storageWriter;
            offset = byteCount;
            // save the list of listeners outside the lock, so that we only hold it for a short time
            activeListeners = this.listeners;
        }
        // The writer is opened lazily at the cached end, on the first chunk that brings new bytes.
        if (localWriter == null) {
            localWriter = cache.openWriter(localStartingOffset, this);
            synchronized (lock) {
                storageWriter = localWriter;
            }
        }
        // skip the part of the data that is already cached
        targetWriterOffset = localStartingOffset - localByteCount;
        FileWriteTask writeTask = new FileWriteTask(localWriter, data, targetWriterOffset,
                length - targetWriterOffset);
        localWriter.handler.post(writeTask);
        // notify all listeners of the new data
        for (MovieListener listener : activeListeners) {
            listener.onData(data, targetWriterOffset, length - targetWriterOffset, localStartingOffset);
        }
    }

    @Override
    public void onSuccess() {
        // a chunk reached the cache entry; the request's end is told by onCompleted
    }

    @Override
    public void onError(@NonNull AdError error) {
        // writing to the cache failed: the download fails and is retried later
        fail(error);
    }

    @Override
    public void onCompleted() {
        // the current request has completed
        boolean localFinished;
        boolean localPartial;
        List<MovieListener> localListeners;
        FileWriter localWriter;
        int localOffset;

        // Only a RUNNING download completes a request. After fail() the state is FAILED and this
        // returns early.
        synchronized (lock) {
            if (state != State.RUNNING) {
                return;
            }
            localWriter = this.storageWriter;
            localOffset = offset;
            localFinished = this.finished;
            localPartial = this.partial;
            localListeners = this.listeners;
            if (this.finished) {
                state = State.FINISHED;
                completed = true;
                this.call = null;
                this.storageWriter = null;
            }
        }

        if (!localFinished) {
            // we need to start another request if an active listener can be served
            boolean shouldRedownload = false;
            for (MovieListener listener : localListeners) {
                if (listener.isActive() && listener.canServe(localOffset)) {
                    shouldRedownload = true;
                    break;
                }
            }
            if (shouldRedownload) {
                // A follow-up request continues from the new cached end while the storage writer
                // stays open.
                HttpCall localCall = new HttpCall(ad, this, connection);
                synchronized (lock) {
                    call = localCall;

                }
                // continue downloading from the current offset
                localCall.start(localOffset, localPartial ? 0 : byteLimit);
                return;
            }
            // no active listener needs further data, we can now stop downloading
            synchronized (lock) {
                // STOPPING keeps the download out of scheduling until addListener adds a listener
                // that can be served.
                state = State.STOPPING;
                this.call = null;
                this.storageWriter = null;
            }
            if (localWriter != null) {
                localWriter.closeAsync();
            }
            for (MovieListener listener : localListeners) {
                listener.onStop();
            }
            manager.handler.post(new DownloadStateTask(manager, this));
            return;
        }
        // first close the file handle
        if (localWriter != null) {
            localWriter.closeAsync();
        }
        // notify listeners that the movie is complete
        for (MovieListener listener : localListeners) {
            listener.onDownloadComplete();
        }
        cache.handler.post(new ResourceCacheTask(cache, this));
    }

    public final void completeStop() {
        synchronized (lock) {
            if (state != State.STOPPING) {
                return;
            }
            state = State.WAITING;
        }
        manager.handler.post(new RescheduleDownloadsTask(manager));
    }

    public final void markFailed() {
        synchronized (lock) {
            state = State.FAILED;
        }
    }

    @Override
    public void onCacheError(@NonNull AdError error) {
        fail(error);
        manager.handler.post(new DownloadStateTask(manager, this));
    }

    @Override
    public void onCacheUpdated() {
        // the finished download leaves the manager's started downloads
        manager.handler.post(new DownloadStateTask(manager, this));
    }

    @Override
    public void onCanceled() {
        // A stopped RUNNING call goes back to WAITING so it can be started again; FAILED and other
        // states are kept.
        FileWriter localWriter;
        synchronized (lock) {
            this.call = null;
            localWriter = this.storageWriter;
            this.storageWriter = null;
            if (state == State.RUNNING) {
                state = State.WAITING;
            }
        }
        if (localWriter != null) {
            localWriter.closeAsync();
        }
        manager.handler.post(new DownloadStateTask(manager, this));
    }
}
