package com.elvovia.ad.internal.movie;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * A player of an ad's movie: the fully cached one (MoviePlayerImpl) or the partly cached one.
 * What only one of them offers has a default here.
 */
public interface MoviePlayer {

    /** Told by the player on the main thread, but for onMovieSurfaceReleased. */
    interface MoviePlayerListener {
        /** The first frame is shown and the player waits for start. */
        void onPlayerPrepared(@NonNull MoviePlayer player);

        void onPlayerCompleted(@NonNull MoviePlayer player);

        void onPlayerPaused(@NonNull MoviePlayer player);

        void onPlayerError(@NonNull MoviePlayer player, @NonNull AdError error);

        void onMovieSurfaceReleased();
    }

    void prepare();

    void start();

    void pause();

    void reset();

    /** Position in ms. */
    default int getCurrentPosition() {
        return 0;
    }

    /** Length of the movie in ms; 0 until known. */
    default int getDuration() {
        return 0;
    }

    default void setSoundEnabled(boolean enabled) {
    }

    default void stop() {
    }

    default void setMuted(boolean muted) {
        setSoundEnabled(!muted);
    }

    /** Position in whole seconds. */
    default int getCurrentPositionSeconds() {
        return getCurrentPosition() / 1000;
    }

    /** The index of the movie's video track; -1 until known. */
    default int getTrackIndex() {
        return -1;
    }

    default void releaseViews() {
    }
}
