package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaFormat;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.storage.FileReader;

/**
 * One reading of a movie by a PartialCacheReaderImpl, from prepare to reset: the bytes read from
 * the cache so far, how far the download has cached the movie, the tracks once the index is read
 * and the next sample of each.
 */
public class ReaderState {

    /** A track's samples in decoding order: where each lies in the file, its size, time and key flag. */
    public static class Track {
        public final int index;
        public final MediaFormat format;
        public final long[] offsets;
        public final int[] sizes;
        public final long[] timesUs;
        public final boolean[] keys;

        public Track(int index, MediaFormat format, long[] offsets, int[] sizes, long[] timesUs, boolean[] keys) {
            this.index = index;
            this.format = format;
            this.offsets = offsets;
            this.sizes = sizes;
            this.timesUs = timesUs;
            this.keys = keys;
        }
    }

    /** The movie's bytes from its start, as far as read. */
    public byte[] data = new byte[0];
    public int length;
    /** The bytes that the cache holds. */
    public volatile int available;
    public volatile boolean complete;
    public boolean reading;
    public volatile boolean closed;
    @Nullable public FileReader fileReader;
    @Nullable public PartialMovieCache target;
    public boolean metadataRead;
    @Nullable public Track video;
    @Nullable public Track audio;
    public int nextVideo;
    public int nextAudio;
}
