package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;

/**
 * The SDK's storage: the file storage that the resource cache keeps its files in.
 */
public class StorageManager {
    @NonNull public final FileStorage fileStorage;

    public StorageManager(@NonNull FileStorage fileStorage) {
        this.fileStorage = fileStorage;
    }
}
