package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaState;

/**
 * Runs work of the player with the media state, posted at the front of its thread's queue.
 */
public class FrontMediaStateRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;
    @NonNull public final HandlerCallback callback;

    public FrontMediaStateRunnable(@NonNull PartialCacheMoviePlayer player, @NonNull HandlerCallback callback) {
        this.player = player;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        ((HandlerCallback<MediaState>) callback).handle(player.mediaState);
    }
}
