/*
 * Wraps a HandlerCallback so it can be posted as a Runnable; when run, it calls handle with the
 * audio renderer's media state.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaState;

/**
 * Runs work of the audio renderer on its thread with the media state.
 */
public class CallbackTask implements Runnable {
    @NonNull public final AudioRenderer renderer;
    @NonNull public final HandlerCallback callback;

    public CallbackTask(@NonNull AudioRenderer renderer, @NonNull HandlerCallback callback) {
        this.renderer = renderer;
        this.callback = callback;
    }

    /**
     * The callback field is raw, so it is cast to take MediaState; mediaState is read when the
     * task runs, not when it is built.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        ((HandlerCallback<MediaState>) callback).handle(renderer.mediaState);
    }
}
