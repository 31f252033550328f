package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;
import android.support.annotation.NonNull;

/**
 * A decoded MediaCodec output: its index and its BufferInfo, which the decoders call info or
 * bufferInfo.
 */
public class OutputBuffer {
    public final int index;
    @NonNull public final MediaCodec.BufferInfo info;
    @NonNull public final MediaCodec.BufferInfo bufferInfo;

    public OutputBuffer(int index, @NonNull MediaCodec.BufferInfo info) {
        this.index = index;
        this.info = info;
        this.bufferInfo = info;
    }
}
