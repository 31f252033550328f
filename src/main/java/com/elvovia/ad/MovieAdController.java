package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.movie.MoviePlayer;

/**
 * The controller of one ad's movie, and the listener that its player is built with: it keeps
 * where the movie stands as the player tells it. adContext is the ad whose movie download a partly
 * cached player follows.
 */
public class MovieAdController implements MoviePlayer.MoviePlayerListener {

    public enum State {
        LOADING,
        PREPARED,
        PAUSED,
        STALLED,
        COMPLETED,
        ERROR
    }

    @Nullable public final com.elvovia.ad.internal.context.AdContext adContext;
    @NonNull public volatile State state = State.LOADING;
    @NonNull private volatile State stateBeforeStall = State.LOADING;
    @Nullable public volatile AdError error;

    public MovieAdController(@Nullable com.elvovia.ad.internal.context.AdContext adContext) {
        this.adContext = adContext;
    }

    @Override
    public void onPlayerPrepared(@NonNull MoviePlayer player) {
        state = State.PREPARED;
    }

    @Override
    public void onPlayerCompleted(@NonNull MoviePlayer player) {
        state = State.COMPLETED;
    }

    @Override
    public void onPlayerPaused(@NonNull MoviePlayer player) {
        state = State.PAUSED;
    }

    @Override
    public void onPlayerError(@NonNull MoviePlayer player, @NonNull AdError error) {
        this.error = error;
        state = State.ERROR;
    }

    @Override
    public void onMovieSurfaceReleased() {
    }

    /** The player started over; its movie loads again. */
    public void onPlayerReset() {
        error = null;
        state = State.LOADING;
    }

    public void onPlayerStall(@NonNull MoviePlayer player) {
        if (state != State.STALLED) {
            stateBeforeStall = state;
        }
        state = State.STALLED;
    }

    public void onPlayerRecovered(@NonNull MoviePlayer player) {
        if (state == State.STALLED) {
            state = stateBeforeStall;
        }
    }
}
