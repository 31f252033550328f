/*
 * Adapts a typed HandlerCallback into a Runnable that hands it the video renderer's media state
 * when run.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaState;

/**
 * Runs work of the video renderer on its thread with the media state.
 */
public class HandlerCallbackRunnable implements Runnable {
    @NonNull public final VideoRenderer renderer;
    @NonNull public final HandlerCallback<MediaState> callback;

    public HandlerCallbackRunnable(@NonNull VideoRenderer renderer, @NonNull HandlerCallback<MediaState> callback) {
        this.renderer = renderer;
        this.callback = callback;
    }

    @Override
    public void run() {
        // mediaState is read at run time, so the callback gets the renderer's state as it is then,
        // not when posted.
        callback.handle(renderer.mediaState);
    }
}
