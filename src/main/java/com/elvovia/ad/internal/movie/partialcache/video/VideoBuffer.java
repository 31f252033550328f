package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The video samples taken from the cache: the player fills chunks, which are the renderer's
 * pending chunks; the ones fed to the codec move to queuedChunks until a later key frame plays.
 */
public class VideoBuffer {
    public final Deque<CacheChunk> chunks = new ArrayDeque<>();
    public final Deque<CacheChunk> pendingChunks = chunks;
    public final Deque<CacheChunk> queuedChunks = new ArrayDeque<>();
    /** Time of the last sample taken from the cache; -1 before the first. */
    public long lastTimestampUs = -1;
    public boolean endOfStream;
    public long lastKeyFrameTimeUs = -1;
    public long trimmedKeyFrameTimeUs = -1;
    /** When loadCompleted, the renderer lets its decoder go once playback passes endTimeUs. */
    public boolean loadCompleted;
    public long endTimeUs;

    /** Whether the samples taken so far reach timeUs. */
    public boolean hasDataAt(long timeUs) {
        return endOfStream || lastTimestampUs >= timeUs;
    }

    /** Whether timeUs is past the track's last sample. */
    public boolean hasEndedAt(long timeUs) {
        return endOfStream && timeUs > lastTimestampUs;
    }

    public void clear() {
        chunks.clear();
        queuedChunks.clear();
        lastTimestampUs = -1;
        endOfStream = false;
        lastKeyFrameTimeUs = -1;
        trimmedKeyFrameTimeUs = -1;
        loadCompleted = false;
        endTimeUs = 0;
    }
}
