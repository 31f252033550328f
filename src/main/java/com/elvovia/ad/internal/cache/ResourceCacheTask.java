package com.elvovia.ad.internal.cache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.util.VoidResult;

/**
 * Run on the entry's handler after the resource file is written: writes the ".success" marker,
 * marks the entry complete and tells the listener.
 */
public class ResourceCacheTask implements Runnable {
    @NonNull public final CacheStore cache;
    @NonNull public final CacheStore.ResourceCacheListener listener;

    public ResourceCacheTask(@NonNull CacheStore cache, @NonNull CacheStore.ResourceCacheListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public void run() {
        VoidResult result = cache.success.storage.saveData(cache.success.key, new byte[0]);
        if (!result.success) {
            listener.onCacheError(result.error);
            return;
        }
        cache.setComplete();
        listener.onCacheUpdated();
    }
}
