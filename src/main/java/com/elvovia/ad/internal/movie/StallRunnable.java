package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.MovieAdController;

/**
 * Posted to the main thread: tells the player's controller that playback waits for the movie's download.
 */
public class StallRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;

    public StallRunnable(@NonNull PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((MovieAdController) player.listener).onPlayerStall(player);
    }
}
