package com.elvovia.ad.internal.ad;

/**
 * How movies are played.
 */
public class MovieConfig {
    /** How far ahead of the playback position a partly cached movie is buffered, in ms. */
    public final long bufferDurationMs;

    public MovieConfig(long bufferDurationMs) {
        this.bufferDurationMs = bufferDurationMs;
    }
}
