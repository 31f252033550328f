package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

/**
 * Posted to the main thread: tells the player's listener that the movie played to its end.
 */
public class CompletionNotifier implements Runnable {
    @NonNull public final MoviePlayerImpl player;

    public CompletionNotifier(@NonNull MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.listener.onPlayerCompleted(player);
    }
}
