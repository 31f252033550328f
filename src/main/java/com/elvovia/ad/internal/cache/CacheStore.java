package com.elvovia.ad.internal.cache;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.ResourceSource;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.File;

/**
 * One entry of the resource cache: the resource file, written on this entry's handler, and the
 * ".success" marker that says the file is whole.
 */
public class CacheStore {

    /** Told once the marker is written, or of the error that kept it from being written. */
    public interface ResourceCacheListener {
        void onCacheUpdated();

        void onCacheError(@NonNull AdError error);
    }

    @NonNull public final Handler handler;
    @NonNull public final ResourceSource resource;
    @NonNull public final ResourceSource success;
    private volatile boolean complete;

    public CacheStore(@NonNull Handler handler, @NonNull ResourceSource resource,
                      @NonNull ResourceSource success, boolean complete) {
        this.handler = handler;
        this.resource = resource;
        this.success = success;
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isCached() {
        return isComplete();
    }

    /** Marks the entry whole; ResourceCacheTask calls it once the marker is written. */
    public void setComplete() {
        complete = true;
    }

    @NonNull
    public String getResourceKey() {
        return resource.key;
    }

    /** The number of bytes of the resource in the cache so far. */
    @NonNull
    public Result<Integer> getCachedSize() {
        return resource.storage.getFileLength(resource.key);
    }

    /** Opens the resource file to every reader (a MediaPlayer reads it by path), or closes it again. */
    @NonNull
    public VoidResult makeReadable(boolean readable) {
        File file = resource.storage.getFile(resource.key);
        try {
            if (file.setReadable(readable, false)) {
                return VoidResult.success();
            }
            return VoidResult.failure(new AdError(ErrorCode.CACHE_STORE_MAKE_READABLE_FAILED, file.getAbsolutePath()));
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(ErrorCode.CACHE_STORE_MAKE_READABLE_FAILED, file.getAbsolutePath(), e));
        }
    }

    @NonNull
    public String getMoviePath() {
        return resource.storage.getFile(resource.key).getAbsolutePath();
    }

    /** A writer for the resource file on this entry's handler; its first write truncates the file to offset. */
    @NonNull
    public FileWriter openWriter(int offset, @NonNull FileWriter.WriteListener listener) {
        return new FileWriter(offset, resource.key, resource.storage, handler, listener, resource.storage.context);
    }
}
