package com.elvovia.ad.internal.http;

import android.support.annotation.NonNull;

/**
 * How urgent a download is: DEFAULT for preloads, LOADED for a loaded ad, PLAYING for the ad on
 * screen. A larger value is more urgent.
 */
public enum DownloadPriority {
    DEFAULT(0),
    LOADED(1),
    PLAYING(2);

    public final int value;

    DownloadPriority(int value) {
        this.value = value;
    }

    /** Positive when a is more urgent than b, negative when less, 0 when equal. */
    public static int compare(@NonNull DownloadPriority a, @NonNull DownloadPriority b) {
        return Integer.compare(a.value, b.value);
    }
}
