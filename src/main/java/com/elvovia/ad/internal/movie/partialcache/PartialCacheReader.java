package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;

/**
 * Reads a movie from the cache while it downloads and splits it into its tracks' samples.
 */
public interface PartialCacheReader {

    /** What the player hears of the movie it reads. */
    interface PartialCacheReaderListener {
        /** The movie's tracks are known; audioFormat is null for a movie without sound. */
        void onMetaDataPrepared(int trackIndex, @NonNull MediaFormat videoFormat, @Nullable MediaFormat audioFormat);

        /** More of the audio is cached. */
        void onAudioBuffering();

        /** More of the video is cached. */
        void onVideoBuffering();

        /** The movie cannot be read. */
        void onPlayerError(@NonNull AdError error);

        void reportError(@NonNull AdError error);
    }
}
