package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

/**
 * Posted to the main thread: tells the player's listener that playback paused.
 */
public class PauseRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;

    public PauseRunnable(@NonNull PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.listener.onPlayerPaused(player);
    }
}
