package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.Charsets;

/**
 * The bytes that FileStorage.loadData read from one file.
 */
public class LoadedData {
    @NonNull public final byte[] data;
    public final int length;

    public LoadedData(@NonNull byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /** The data as text; the writers store text as UTF-8, String.getBytes() on Android. */
    @NonNull
    public String asString() {
        return new String(data, 0, length, Charsets.UTF_8);
    }
}
