package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * Posted to the main thread: tells the player's listener of the error that stopped playback.
 */
public class ErrorRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;
    @NonNull public final AdError error;

    public ErrorRunnable(@NonNull PartialCacheMoviePlayer player, @NonNull AdError error) {
        this.player = player;
        this.error = error;
    }

    @Override
    public void run() {
        player.listener.onPlayerError(player, error);
    }
}
