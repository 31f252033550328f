package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The audio samples taken from the cache: the player fills chunks, which are the decoder's unread
 * chunks; the ones fed to the codec move to readChunks.
 */
public class AudioBuffer {
    public final Deque<CacheChunk> chunks = new ArrayDeque<>();
    public final Deque<CacheChunk> unreadChunks = chunks;
    public final Deque<CacheChunk> readChunks = new ArrayDeque<>();
    /** Time of the last sample taken from the cache; -1 before the first. */
    public long lastTimestampUs = -1;
    public boolean endOfStream;
    /** Whether the movie has an audio track; without one the buffer never lacks data. */
    public boolean prepared;

    /** Whether the samples taken so far reach timeUs. */
    public boolean hasDataAt(long timeUs) {
        return !prepared || endOfStream || lastTimestampUs >= timeUs;
    }

    public void clear() {
        chunks.clear();
        readChunks.clear();
        lastTimestampUs = -1;
        endOfStream = false;
        prepared = false;
    }
}
