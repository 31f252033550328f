package com.elvovia.ad.internal.movie.partialcache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioBuffer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.video.SampleBufferRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoBuffer;

/**
 * What the player and its renderers share on the player's thread: the buffers, the clock, the
 * position, and the audio state with its decoder and the video renderer.
 */
public class MediaState {

    /**
     * The audio side: without a track (SOUND_TRACK_LESS), with the sound on (ENABLED) or off
     * (DISABLED), before playing (INIT), while its decoder starts (PREPARING) and while playing.
     */
    public enum State {
        INIT_SOUND_TRACK_LESS,
        INIT_ENABLED,
        INIT_DISABLED,
        PREPARING_ENABLED,
        PLAYING_ENABLED,
        PLAYING_DISABLED,
        PLAYING_SOUND_TRACK_LESS
    }

    @NonNull public final AudioBuffer audioBuffer;
    @NonNull public final VideoBuffer videoBuffer;
    @NonNull public final AudioClock audioClock = new AudioClock();
    @NonNull public State state = State.INIT_SOUND_TRACK_LESS;
    /** Whether the sound is to be played once there is a track. */
    public boolean hasSoundTrack = true;
    public boolean muted;
    public long positionUs;
    /** Where playback starts; the first frame shown is the first at or after it. */
    public long startTimeUs;
    @Nullable public AudioDecoder audioDecoder;
    @Nullable public SampleBufferRenderer sampleBufferRenderer;

    public MediaState(@NonNull AudioBuffer audioBuffer, @NonNull VideoBuffer videoBuffer) {
        this.audioBuffer = audioBuffer;
        this.videoBuffer = videoBuffer;
    }
}
