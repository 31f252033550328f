package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.http.DownloadPriority;

/**
 * One party waiting for a movie download: it hears the download's progress and tells whether the
 * download should go on for it.
 */
public interface MovieListener {
    /** The whole movie is downloaded. */
    void onDownloadComplete();

    void onDownloadStart(int nextOffsetToDownload, boolean fileCompleted,
                         @NonNull DownloadCallback callback, boolean isBlocked);

    void onData(byte[] data, int offset, int length, int dataStartPoint);

    /** Whether this listener wants the data from nextDownloadOffset on. */
    boolean canServe(int nextDownloadOffset);

    /** The download stopped short of the end because no listener wanted more. */
    void onStop();

    boolean isPreloadable();

    boolean isActive();

    @NonNull
    DownloadPriority getPriority();
}
