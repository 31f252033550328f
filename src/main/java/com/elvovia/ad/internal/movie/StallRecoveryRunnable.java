package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.MovieAdController;

/**
 * Posted to the main thread: tells the player's controller that the download caught up after a stall.
 */
public class StallRecoveryRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;

    public StallRecoveryRunnable(@NonNull PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdController) player.listener).onPlayerRecovered(player);
    }
}
