package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

/**
 * Posted to the main thread: tells the player's listener that the movie paused.
 */
public class PauseNotifier implements Runnable {
    @NonNull public final MoviePlayerImpl player;

    public PauseNotifier(@NonNull MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.listener.onPlayerPaused(player);
    }
}
