package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * What a movie listener may ask of its download: to fail it after an error, or to have the
 * manager look at it again.
 */
public interface DownloadCallback {
    void onRequestError(@NonNull AdError error);

    void scheduleRetry();
}
