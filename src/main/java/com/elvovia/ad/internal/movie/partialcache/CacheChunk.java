package com.elvovia.ad.internal.movie.partialcache;

import android.support.annotation.NonNull;

/**
 * One sample of a movie track as it lies in the cache: its bytes, its presentation time, its
 * MediaCodec flags (BUFFER_FLAG_KEY_FRAME for a key frame), and whether it is the track's last.
 */
public class CacheChunk {
    @NonNull public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean endOfStream;

    public CacheChunk(@NonNull byte[] data, int offset, int size, long timeUs, int flags, boolean endOfStream) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        this.endOfStream = endOfStream;
    }
}
