package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaState;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheReaderImpl;

/**
 * Takes the player back to INIT: the clock stops, the decoders and the reader let go, the buffers
 * empty and the position returns to the start, so that prepare can start over.
 */
public class ResetCallback implements HandlerCallback<MediaState> {
    @NonNull public final PartialCacheMoviePlayer player;

    public ResetCallback(@NonNull PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void handle(MediaState mediaState) {
        player.state = PartialCacheMoviePlayer.PlayerState.INIT;
        player.stopAudioAnimator(mediaState);
        player.audioRenderer.onRelease(mediaState);
        player.videoRenderer.resetDecoder(mediaState);
        ((PartialCacheReaderImpl) player.partialCacheReader).reset();
        player.audioBuffer.clear();
        player.videoBuffer.clear();
        mediaState.positionUs = 0;
    }
}
