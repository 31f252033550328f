/*
 * Pairs a MediaCodec input buffer index with its ByteBuffer, so one object can travel from the
 * polling thread to the callback and back to queueInputBuffer().
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.ByteBuffer;

/* This class represents a MediaCodec input buffer with index equals to (index). */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class IndexedBuffer {

    public final int index;

    public final ByteBuffer buffer;

    public IndexedBuffer(int index, ByteBuffer buffer) {

        this.index = index;
        this.buffer = buffer;
    }

    @Override
    public boolean equals(Object other) {

        if (other == null) {
            return false;
        }

        if (other instanceof IndexedBuffer == false) {
            return false;
        }

        IndexedBuffer otherIB = (IndexedBuffer) other;

        // Equality and hash use only the index, so two instances with the same index but different
        // ByteBuffers are equal; index 3, for example, hashes to 3.
        return this.index == otherIB.index;
    }

    @Override
    public int hashCode() {

        return index;
    }
}
