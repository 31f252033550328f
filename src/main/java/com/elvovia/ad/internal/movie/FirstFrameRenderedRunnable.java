package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

/**
 * Posted to the main thread: tells the player's listener that the first frame is shown.
 */
public class FirstFrameRenderedRunnable implements Runnable {
    @NonNull public final PartialCacheMoviePlayer player;

    public FirstFrameRenderedRunnable(@NonNull PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.listener.onPlayerPrepared(player);
    }
}
