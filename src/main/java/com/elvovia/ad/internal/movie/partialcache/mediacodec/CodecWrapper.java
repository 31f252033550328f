package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.nio.ByteBuffer;

/**
 * A MediaCodec driven for a decoder: SyncMediaCodec polls it, ApiLevel21Codec runs it in callback
 * mode. Both tell the decoder through its callback on the decoder's looper.
 */
public interface CodecWrapper {

    /** What the codec wrappers tell their decoder. */
    interface CodecCallback {
        /** @return false when the decoder has nothing to feed yet; the buffer is offered again later */
        boolean onInputBufferAvailable(@NonNull CodecWrapper codec, @NonNull IndexedBuffer inputBuffer);

        void onOutputBufferAvailable(@NonNull CodecWrapper codec, @NonNull OutputBuffer outputBuffer);

        void onOutputFormatChanged(@NonNull CodecWrapper codec, @NonNull MediaFormat format);

        void onCodecError(@NonNull CodecWrapper codec, @NonNull AdError error);
    }

    /** Starts the codec, rendering to surface when given. */
    void configure(@NonNull MediaFormat format, @Nullable Surface surface);

    /** Queues the first limit bytes of the buffer as the chunk's sample. */
    void queueInputBuffer(@NonNull IndexedBuffer indexedBuffer, @NonNull CacheChunk chunk, int limit);

    @Nullable
    ByteBuffer getOutputBuffer(int index);

    void releaseOutputBuffer(@NonNull OutputBuffer outputBuffer, boolean render);

    void release();
}
