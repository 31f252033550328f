/*
 * Feeds length-prefixed video chunks from the shared VideoBuffer into a codec and holds decoded
 * frames until VideoRenderer shows or drops them. The codec wrapper calls onInputBufferAvailable,
 * onOutputBufferAvailable and onCodecError. Each of these ignores calls while the state is INIT,
 * ERROR or ERROR_RELEASED, and ignores calls from any codec other than the current one.
 * VideoRenderer.startCodec moves the state from INIT to FIRST_FRAME_RENDERING. The first frame at
 * or after startTimeUs moves it to READY, and renderFrame moves it to PLAYING. A codec error sets
 * ERROR, and release returns the state to INIT, or to ERROR_RELEASED after an error.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecWrapper;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.IndexedBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Class for decoding video frame sample buffers.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SampleBufferRenderer implements CodecWrapper.CodecCallback {
    // Implemented by VideoRenderer.
    public interface Listener {
    }

    /**
     * Only VideoRenderer.startCodec leaves INIT, and it does so only from INIT, so a renderer in
     * ERROR_RELEASED is never started again.
     */
    public enum State {
        INIT,
        FIRST_FRAME_RENDERING,  // The first frame is being decoded for rendering.
        READY,  // The first frame is decoded. Waiting for the play back to start.
        PLAYING,
        ERROR,  // Unrecoverable error.
        ERROR_RELEASED  // Released after an unrecoverable error.
    }

    /**
     * startCodec reads the MIME type from this format to create the platform decoder, and passes
     * the same format to configure.
     */
    @NonNull
    public final MediaFormat format;

    /**
     * Its looper is given to the codec wrapper, so codec callbacks arrive on this handler's
     * thread.
     */
    @NonNull
    public final Handler handler;

    /**
     * The callbacks cast this to VideoRenderer, so any other implementation would fail with a
     * ClassCastException.
     */
    @NonNull
    public final Listener listener;

    /**
     * Written both here and by VideoRenderer.startCodec and renderFrame.
     */
    @NonNull
    public State state;

    /**
     * Null until startCodec and again after release. The callbacks compare it by identity so that
     * a replaced codec is ignored.
     */
    @Nullable
    public CodecWrapper codec;

    // The rendering starts from this frame. Frames earlier than this are dropped.
    public long startTimeUs;

    // The decoded buffers waiting to be rendered or dropped.
    @NonNull
    public final Deque<OutputBuffer> pendingBuffers;

    // The time at which the renderer tried to render the last frame.
    public long renderTimeUs;

    public SampleBufferRenderer(
            @NonNull MediaFormat format,
            @NonNull Handler handler,
            @NonNull Listener listener) {
        this.format = format;
        this.handler = handler;
        this.listener = listener;
        this.state = State.INIT;
        this.renderTimeUs = 0;
        this.pendingBuffers = new ArrayDeque<>();
    }

    /**
     * Does nothing in INIT or ERROR_RELEASED, so repeated calls are harmless. After an error it
     * moves to ERROR_RELEASED rather than INIT, which keeps startCodec from restarting the
     * renderer.
     */
    public void release() {
        if (state == State.INIT) {
            return;
        }
        if (state == State.ERROR_RELEASED) {
            return;
        }
        if (state == State.ERROR) {
            state = State.ERROR_RELEASED;
        } else {
            state = State.INIT;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
        // The held output buffers are only forgotten here, after the codec that owns them has been
        // released.
        pendingBuffers.clear();
    }

    /**
     * True only when the earliest held frame is strictly earlier than timeUs. For example, a head
     * frame at 1000 with timeUs 1000 gives false.
     */
    public final boolean hasPendingSampleBefore(long timeUs) {
        return !pendingBuffers.isEmpty() && pendingBuffers.peekFirst().bufferInfo.presentationTimeUs < timeUs;
    }

    @Override
    public boolean onInputBufferAvailable(
            @NonNull CodecWrapper codec,
            @NonNull IndexedBuffer inputBuffer) {
        // Returning false tells the wrapper that no input was queued.
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            return false;
        }
        if (this.codec != codec) {
            return false;
        }

        // The chunk queues live in the VideoRenderer's MediaState, which is reached through the
        // listener cast.
        VideoBuffer videoBuffer = ((VideoRenderer) listener).mediaState.videoBuffer;
        CacheChunk chunk = videoBuffer.pendingChunks.pollFirst();
        if (chunk != null) {
            // renderFrame uses the recorded time to trim chunks that come before this key frame
            // once playback reaches it; only a flags value equal to the key-frame flag counts.
            if (chunk.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                videoBuffer.lastKeyFrameTimeUs = chunk.timeUs;
            }
            // Chunks handed to the codec are kept, so startCodec can push them back in front of
            // pendingChunks when a new codec starts.
            videoBuffer.queuedChunks.addLast(chunk);

            ByteBuffer target = inputBuffer.buffer;

            // Replace the length prefix of each NAL unit with a start code.
            ByteBuffer input = ByteBuffer.wrap(chunk.data, chunk.offset, chunk.size);
            // Each NAL unit arrives as a 4-byte big-endian length followed by its bytes. For
            // example, 00 00 00 03 a b c becomes 00 00 00 01 a b c, the same size because the
            // start code is also 4 bytes.
            target.rewind();
            byte[] startCode = {0, 0, 0, 1};
            while (input.remaining() >= 4) {
                int nalLength = input.getInt();
                // The loop stops on a negative length, a length longer than the input left, or a
                // unit that would not fit in the target. Whatever follows is not copied, and
                // trailing bytes shorter than 4 are skipped.
                if (nalLength < 0
                        || nalLength > input.remaining()
                        || nalLength > target.remaining() - startCode.length) {
                    break;
                }
                target.put(startCode);
                // wrap(data, offset, size) leaves position() as an index into chunk.data itself,
                // so it can be used directly with input.array().
                target.put(input.array(), input.position(), nalLength);
                input.position(input.position() + nalLength);
            }
            int size = target.position();
            target.position(0);
            // The limit marks the end of the written bytes, so the codec reads only the converted
            // data.
            target.limit(size);

            codec.queueInputBuffer(inputBuffer, chunk, size);
            return true;
        }
        return false;
    }

    @Override
    public void onOutputFormatChanged(@NonNull CodecWrapper codec, @NonNull MediaFormat format) {
        // no-op
    }

    @Override
    public void onOutputBufferAvailable(@NonNull CodecWrapper codec, @NonNull OutputBuffer outputBuffer) {
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            return;
        }
        // Empty outputs go back to the codec unrendered and never enter pendingBuffers.
        if (outputBuffer.bufferInfo.size == 0) {
            codec.releaseOutputBuffer(outputBuffer, false);
            return;
        }

        if (state == State.FIRST_FRAME_RENDERING) {
            // Drop the first output sample if it's before the playback start time.
            if (outputBuffer.bufferInfo.presentationTimeUs < startTimeUs) {
                codec.releaseOutputBuffer(outputBuffer, false);
            } else {
                codec.releaseOutputBuffer(outputBuffer, true);
                state = State.READY;
                ((VideoRenderer) listener).notifyReady();
            }
        } else {
            // A frame is rendered at once only when nothing is waiting ahead of it and it is
            // already behind the last render time. For example, with renderTimeUs 500000 and an
            // empty queue, a frame at 480000 is shown. Otherwise it waits in order for
            // renderFrame.
            if (pendingBuffers.isEmpty() && outputBuffer.bufferInfo.presentationTimeUs < renderTimeUs) {
                codec.releaseOutputBuffer(outputBuffer, true);
            } else {
                pendingBuffers.addLast(outputBuffer);
            }
        }
    }

    @Override
    public void onCodecError(@NonNull CodecWrapper codec, @NonNull AdError error) {
        // Only the first error of the current codec is reported.
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            return;
        }
        // ERROR makes every later callback from this codec return early, and release then moves
        // the state to ERROR_RELEASED.
        state = State.ERROR;
        // The codec's own error is kept as the cause of the error reported to the player.
        AdError adError = new AdError(
                ErrorCode.VIDEO_SAMPLE_BUFFER_RENDERER_ON_ERROR, null, null, error);
        ((VideoRenderer) listener).notifyError(adError);
    }
}
