package com.elvovia.ad.internal.movie.partialcache;

import android.animation.TimeAnimator;
import android.support.annotation.Nullable;

/**
 * The playback clock of a partly cached movie: its animator ticks from startPositionUs, and the
 * audio renderer anchors it at the first audio sample it decodes.
 */
public class AudioClock {

    /** Told each tick of the playback position. */
    public interface Listener {
        void onClockUpdate(long positionUs);
    }

    public boolean enabled;
    public boolean running;
    public long anchorUs;
    public long startPositionUs;
    public long elapsedUs;
    @Nullable public TimeAnimator animator;

    /** The audio began to play: the clock runs from now. */
    public void start() {
        running = true;
        elapsedUs = 0;
    }
}
