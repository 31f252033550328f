/*
 * Wraps one MediaCodec in asynchronous mode, with every codec callback delivered through a handler
 * on the given looper. configure installs the callbacks, configures and starts the codec, and
 * moves from INIT to RUNNING; input, output and format callbacks reach the CodecCallback only
 * while RUNNING. When the callback declines an input buffer, a CodecRetryTask for it is posted 100
 * ms later on the same handler. Each codec call turns its exception into a reported error, and
 * release clears pending handler work before releasing the codec.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.nio.ByteBuffer;

/**
 * Drives MediaCodec in callback mode (API 21+): its callbacks arrive on the decoder's looper. An
 * input buffer that the decoder declines is offered again every 100 ms (CodecRetryTask).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ApiLevel21Codec implements CodecWrapper {

    /** INIT until configure starts the codec, RUNNING until release or the first error. */
    public enum State {
        INIT,
        RUNNING,
        RELEASED,
        ERROR
    }

    @NonNull public final MediaCodec codec;
    @NonNull public final CodecWrapper.CodecCallback callback;
    @NonNull public final Handler callbackHandler;
    @NonNull public State state;

    public ApiLevel21Codec(@NonNull MediaCodec codec, @NonNull CodecWrapper.CodecCallback callback,
                           @NonNull Looper callbackLooper) {
        this.codec = codec;
        this.callback = callback;
        // Callbacks and retry tasks share this handler, which is what lets release remove both at
        // once.
        this.callbackHandler = new Handler(callbackLooper);
        this.state = State.INIT;
    }

    @Override
    public void configure(@NonNull MediaFormat format, @Nullable Surface surface) {
        // Configure runs once: after INIT any further call does nothing.
        if (state != State.INIT) {
            return;
        }
        try {
            // MediaCodec needs the callback set before configure to run in asynchronous mode.
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
                    if (state != State.RUNNING) {
                        return;
                    }
                    // Pairs the index with its ByteBuffer so a later retry can offer both again.
                    IndexedBuffer inputBuffer = new IndexedBuffer(index, codec.getInputBuffer(index));
                    if (!callback.onInputBufferAvailable(ApiLevel21Codec.this, inputBuffer)) {
                        callbackHandler.postDelayed(new CodecRetryTask(ApiLevel21Codec.this, inputBuffer), 100);
                    }
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo info) {
                    if (state == State.RUNNING) {
                        callback.onOutputBufferAvailable(ApiLevel21Codec.this, new OutputBuffer(index, info));
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
                    reportError(new AdError(ErrorCode.MEDIA_CODEC_WRAPPER_API_LEVEL_21_CODEC_ERROR, null, e));
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat format) {
                    if (state == State.RUNNING) {
                        callback.onOutputFormatChanged(ApiLevel21Codec.this, format);
                    }
                }
            }, callbackHandler);
            codec.configure(format, surface, null, 0);
            // Set before start so callbacks from the started codec already find RUNNING.
            state = State.RUNNING;
            codec.start();
        } catch (Exception e) {
            // A failure in setCallback, configure or start reports START_FAILED, whatever state
            // was reached.
            reportError(new AdError(ErrorCode.MEDIA_CODEC_WRAPPER_API_LEVEL_21_CODEC_START_FAILED, null, e));
        }
    }

    @Override
    public void queueInputBuffer(@NonNull IndexedBuffer indexedBuffer, @NonNull CacheChunk chunk, int limit) {
        if (state != State.RUNNING) {
            return;
        }
        try {
            // The sample is the buffer's bytes from 0 up to limit, stamped with the chunk's time
            // and flags.
            codec.queueInputBuffer(indexedBuffer.index, 0, limit, chunk.timeUs, chunk.flags);
        } catch (Exception e) {
            reportError(new AdError(ErrorCode.MEDIA_CODEC_WRAPPER_API_LEVEL_21_CODEC_ERROR, null, e));
        }
    }

    @Nullable
    @Override
    public ByteBuffer getOutputBuffer(int index) {
        if (state != State.RUNNING) {
            // Null when the codec is not running or the lookup throws.
            return null;
        }
        try {
            return codec.getOutputBuffer(index);
        } catch (Exception e) {
            reportError(new AdError(ErrorCode.MEDIA_CODEC_WRAPPER_API_LEVEL_21_CODEC_ERROR, null, e));
            return null;
        }
    }

    @Override
    public void releaseOutputBuffer(@NonNull OutputBuffer outputBuffer, boolean render) {
        if (state != State.RUNNING) {
            return;
        }
        try {
            codec.releaseOutputBuffer(outputBuffer.index, render);
        } catch (Exception e) {
            reportError(new AdError(ErrorCode.MEDIA_CODEC_WRAPPER_API_LEVEL_21_CODEC_ERROR, null, e));
        }
    }

    @Override
    public void release() {
        // Release runs once, and also from ERROR, so a failed codec is still released.
        if (state == State.RELEASED) {
            return;
        }
        state = State.RELEASED;
        // Drops pending retry tasks and undelivered callback messages posted to this handler.
        callbackHandler.removeCallbacksAndMessages(null);
        codec.release();
    }

    /** Only the first error reaches the callback. */
    public void reportError(@NonNull AdError error) {
        // Errors reported after release are dropped as well, so a released codec never calls back.
        if (state == State.ERROR || state == State.RELEASED) {
            return;
        }
        state = State.ERROR;
        callback.onCodecError(this, error);
    }
}
