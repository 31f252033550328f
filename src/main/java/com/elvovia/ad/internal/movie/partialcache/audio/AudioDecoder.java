package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecWrapper;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.IndexedBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Audio decoder obtains audio data from audioBuffer, decodes it and passes the audio samples to AudioSink.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioDecoder implements CodecWrapper.CodecCallback, AudioSink.SinkCallback {

    public class PendingOutput {
        public PendingOutput(OutputType type, @Nullable OutputBuffer buffer, @Nullable MediaFormat format) {
            this.type = type;
            this.buffer = buffer;
            this.format = format;
        }

        public OutputType type;

        // If type == OUTPUT_BUFFER, then this field is non-null
        @Nullable public OutputBuffer buffer;

        // If type == OUTPUT_FORMAT_CHANGE, then this field is non-null
        @Nullable public MediaFormat format;
    }
    
    public enum OutputType {
        OUTPUT_BUFFER,
        OUTPUT_FORMAT_CHANGE
    }

    // Life cycle:
    // INIT -> PREPARING (decoder created) -> READY (first output) -> PLAYING (discardAndRender)
    // Errors move to ERROR. Calling release moves ERROR to ERROR_RELEASED and any other
    // state back to INIT.
    public enum State {
        INIT,
        PREPARING,
        READY,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    public interface DecoderCallback { }

    // Never null after construction
    @NonNull
    public State state;

    // Never null after construction
    @NonNull
    public final Looper looper;
    
    // Never null after construction
    @NonNull
    public final DecoderCallback callback;

    // Set while decoding, cleared on release
    @Nullable
    public CodecWrapper codec;

    @NonNull
    public MediaFormat format;

    // Set while decoding, cleared on release
    @Nullable
    public AudioSink sink;

    @NonNull
    public final Deque<PendingOutput> pendingOutputs;

    /**
     * @param format format of the source audio data
     * @param looper passed to the codec wrapper
     * @param callback the renderer owning this decoder
     */
    public AudioDecoder(
            @NonNull MediaFormat format,
            @NonNull Looper looper,
            @NonNull DecoderCallback callback) {
        this.format = format;
        this.state = State.INIT;
        this.looper = looper;
        this.callback = callback;
        this.pendingOutputs = new ArrayDeque<>();
    }

    // Move back to INIT, or from ERROR to ERROR_RELEASED, releasing the codec and the sink
    public void release() {
        // Repeated calls do nothing once the decoder is in INIT or ERROR_RELEASED.
        if (state == State.INIT || state == State.ERROR_RELEASED) {
            return;
        }
        if (state == State.ERROR) {
            state = State.ERROR_RELEASED;
        } else {
            state = State.INIT;
        }
        if (codec != null) {
            codec.release();
            // Clearing the field makes late callbacks from the old codec fail the this.codec check
            // and be ignored.
            codec = null;
        }
        if (sink != null) {
            HandlerSink handlerSink = (HandlerSink) sink;
            Handler sinkHandler = handlerSink.handler;
            if (sinkHandler != null) {
                // Posting at the front lets ReleaseTask run before any queued format or sample
                // tasks for this sink.
                sinkHandler.postAtFrontOfQueue(new ReleaseTask(handlerSink));
            }
            sink = null;
        }
        pendingOutputs.clear();
    }

    //////////////////////////////////////////////////////////////////
    // Implement CodecWrapper.CodecCallback

    @Override
    public boolean onInputBufferAvailable(@NonNull CodecWrapper codec, @NonNull IndexedBuffer indexedBuffer) {
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            // Just return and ignore the callback, since we are anyway not interested in any event.
            return false;
        }
        if (this.codec != codec) {
            // The callback comes from a codec other than the current one
            return false;
        }
        boolean queued = false;

        // Feed data into the codec
        AudioBuffer audioBuffer = ((AudioRenderer)callback).mediaState.audioBuffer;
        // Fed chunks move to readChunks so that startDecoding can rewind them on the next start.
        CacheChunk cacheChunk = audioBuffer.unreadChunks.pollFirst();
        if (cacheChunk != null) {
            audioBuffer.readChunks.addLast(cacheChunk);
        }

        if (cacheChunk != null) {
            ByteBuffer buffer = indexedBuffer.buffer;
            // The chunk is written from position 0, then rewound so the codec reads from the
            // start. ByteBuffer.put throws BufferOverflowException if the chunk is larger than the
            // buffer.
            buffer.rewind();
            buffer.put(cacheChunk.data, cacheChunk.offset, cacheChunk.size);
            buffer.rewind();
            this.codec.queueInputBuffer(indexedBuffer, cacheChunk, cacheChunk.size);
            queued = true;
        }
        // False means no unread chunk was left and the input buffer was not queued.
        return queued;
    }

    @Override
    public void onOutputBufferAvailable(@NonNull CodecWrapper codec, @NonNull OutputBuffer buffer) {
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            // Just return and ignore the callback, since we are anyway not interested in any event.
            return;
        }
        if (this.codec != codec) {
            // The callback comes from a codec other than the current one
            return;
        }

        // Empty outputs carry no samples; the buffer goes back to the codec
        boolean isEmpty = buffer.bufferInfo.size == 0;
        if (isEmpty) {
            this.codec.releaseOutputBuffer(buffer, false);
            return;
        }

        boolean prepared = false;
        if (state == State.PREPARING) {
            state = State.READY;
            prepared = true;
        }

        // If nothing to play, drain immediately
        if (pendingOutputs.isEmpty() && buffer.bufferInfo.presentationTimeUs < playbackTimeUs) {
            byte[] dst = copyOutput(buffer);
            HandlerSink handlerSink = (HandlerSink) sink;
            handlerSink.handler.post(new HandlerSink.WriteSamplesTask(handlerSink, dst));
        } else {
            pendingOutputs.addLast(new PendingOutput(OutputType.OUTPUT_BUFFER, buffer, null));
        }

        // enablePlayback is called after this first output has been handled, and only on the
        // transition from PREPARING.
        if (prepared) {
            ((AudioRenderer)callback).enablePlayback();
        }
    }

    @Override
    public void onOutputFormatChanged(@NonNull CodecWrapper codec, @NonNull MediaFormat format) {
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            // Just return and ignore the callback, since we are anyway not interested in any event.
            return;
        }
        if (this.codec != codec) {
            // The callback comes from a codec other than the current one
            return;
        }

        // Handle the format change.
        if (pendingOutputs.isEmpty()) {
            HandlerSink handlerSink = (HandlerSink) sink;
            handlerSink.handler.post(new HandlerSink.SetFormatTask(handlerSink, format));
        } else {
            pendingOutputs.addLast(new PendingOutput(OutputType.OUTPUT_FORMAT_CHANGE, null, format));
        }
    }

    @Override
    public void onCodecError(@NonNull CodecWrapper codec, @NonNull AdError error) {
        // Only the first error of the current codec is reported. ERROR then blocks further codec
        // callbacks until release.
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            // The callback comes from a codec other than the current one
            return;
        }
        state = State.ERROR;
        AdError rendererError = new AdError(
                ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR,
                null,
                null,
                error);
        ((PartialCacheMoviePlayer) ((AudioRenderer) callback).listener).reportError(rendererError);
    }

    //////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////
    // implement AudioSink.SinkCallback

    @Override
    public void onSinkError(@NonNull AudioSink audioSink, @NonNull AdError error) {
        // A sink error after a codec error, or after release, is not reported again.
        if (state == State.ERROR || state == State.ERROR_RELEASED) {
            return;
        }
        state = State.ERROR;
        ((PartialCacheMoviePlayer) ((AudioRenderer) callback).listener).reportError(error);
    }

    //////////////////////////////////////////////////////////////////

    public long playbackTimeUs;

    // Copies the samples of the output and releases the output buffer
    @NonNull
    public final byte[] copyOutput(@NonNull OutputBuffer buffer) {
        int index = buffer.index;
        MediaCodec.BufferInfo bufferInfo = buffer.bufferInfo;
        // Samples are copied out first, because the output buffer must not be used after
        // releaseOutputBuffer returns it to the codec.
        ByteBuffer src = this.codec.getOutputBuffer(index);
        src.position(bufferInfo.offset);
        byte[] dst = new byte[bufferInfo.size];
        src.get(dst,0,dst.length);
        // Render is false because the samples reach the sink as bytes, not through the codec.
        this.codec.releaseOutputBuffer(buffer, false);
        return dst;
    }
}
