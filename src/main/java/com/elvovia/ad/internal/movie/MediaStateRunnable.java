/*
 * Passes the player's MediaState to a HandlerCallback when run. The state is read from the player
 * at run time, not when the runnable is built.
 */
package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaState;

/**
 * Runs work of the player on its thread with the media state.
 */
public class MediaStateRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;
    @NonNull public final HandlerCallback callback;

    public MediaStateRunnable(@NonNull PartialCacheMoviePlayer player, @NonNull HandlerCallback callback) {
        this.player = player;
        this.callback = callback;
    }

    /**
     * The callback field is raw, so this cast is what lets handle take the MediaState; a callback
     * typed for something else fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        ((HandlerCallback<MediaState>) callback).handle(player.mediaState);
    }
}
