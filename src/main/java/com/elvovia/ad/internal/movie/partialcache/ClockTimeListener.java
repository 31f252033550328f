/*
 * Sets the clock's elapsed time on every animator tick, and reports startPositionUs plus that
 * elapsed time to the listener only while the clock runs.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.animation.TimeAnimator;
import android.support.annotation.NonNull;

/**
 * Turns the ticks of the clock's animator into playback positions for the player.
 */
public class ClockTimeListener implements TimeAnimator.TimeListener {
    @NonNull public final AudioClock clock;
    @NonNull public final AudioClock.Listener listener;

    public ClockTimeListener(@NonNull AudioClock clock, @NonNull AudioClock.Listener listener) {
        this.clock = clock;
        this.listener = listener;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // totalTime is in ms since the animator started, so 500 ms after a start of 2,000,000 us
        // the listener hears 2,500,000 us.
        clock.elapsedUs = totalTime * 1000L;
        if (clock.running) {
            listener.onClockUpdate(clock.startPositionUs + clock.elapsedUs);
        }
    }
}
