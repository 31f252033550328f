package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.handler.HandlerCallback;

/**
 * Runs work of the player with the media state, posted at the front of its thread's queue.
 */
public class FrontMediaStateRunnable extends MediaStateRunnable {
    public FrontMediaStateRunnable(@NonNull PartialCacheMoviePlayer player, @NonNull HandlerCallback callback) {
        super(player, callback);
    }
}
