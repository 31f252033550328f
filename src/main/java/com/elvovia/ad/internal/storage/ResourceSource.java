package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;

/**
 * One file of the cache: its key in the file storage, and the storage's timeout for it.
 */
public class ResourceSource {
    @NonNull public final FileStorage storage;
    @NonNull public final String key;
    public final int timeout;

    public ResourceSource(@NonNull FileStorage storage, @NonNull String key, int timeout) {
        this.storage = storage;
        this.key = key;
        this.timeout = timeout;
    }
}
