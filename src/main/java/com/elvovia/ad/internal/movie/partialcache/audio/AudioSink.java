package com.elvovia.ad.internal.movie.partialcache.audio;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * Where decoded audio goes.
 */
public interface AudioSink {

    /** Told when the sink cannot play. */
    interface SinkCallback {
        void onSinkError(@NonNull AudioSink audioSink, @NonNull AdError error);
    }
}
