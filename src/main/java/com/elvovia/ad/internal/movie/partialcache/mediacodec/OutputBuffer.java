package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;
import android.support.annotation.NonNull;

/**
 * A decoded MediaCodec output: its index and its BufferInfo.
 */
public class OutputBuffer {
    public final int index;
    @NonNull public final MediaCodec.BufferInfo bufferInfo;

    public OutputBuffer(int index, @NonNull MediaCodec.BufferInfo bufferInfo) {
        this.index = index;
        this.bufferInfo = bufferInfo;
    }
}
