package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

/**
 * Posted to the main thread: tells the player's listener that the movie played to its end.
 */
public class CompletionRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;

    public CompletionRunnable(@NonNull PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.listener.onPlayerCompleted(player);
    }
}
