/*
 * Runs a MediaCodec through its synchronous API. configure() starts the codec and a dedicated
 * HandlerThread that, every 10 ms, calls dequeueInput() and then dequeueOutput() with zero
 * timeouts. Buffers and format changes found there are posted to the callback looper, and they
 * reach the CodecCallback only while the state is RUNNING. Input buffers the callback refuses are
 * offered again every 100 ms through SyncRetryTask. The volatile state is shared by both threads,
 * and every codec call except release() is wrapped so that a failure becomes a reported AdError.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;

import java.nio.ByteBuffer;

// Drives MediaCodec through its synchronous API (dequeueInputBuffer(), dequeueOutputBuffer())
// by polling on a background thread, and delivers the results on the callback looper.
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SyncMediaCodec implements CodecWrapper {

    /**
     * INIT lasts until configure() succeeds, and RUNNING gates every buffer operation and callback
     * delivery; RELEASED is final, while ERROR can still move on to RELEASED.
     */
    public enum State {
        INIT,
        RUNNING,
        RELEASED,
        ERROR,
    }

    @NonNull public final MediaCodec codec;
    @NonNull public final CodecWrapper.CodecCallback callback;
    /**
     * thread and handler stay null until configure() has started the codec, and release() nulls
     * them again; release() takes a null handler to mean there is no polling thread.
     */
    @Nullable public HandlerThread thread;
    @Nullable public Handler handler;
    @NonNull public final Handler callbackHandler;
    /**
     * volatile because the polling thread reads it while callers and the callback looper write it.
     */
    @NonNull public volatile State state;
    @NonNull public final String threadName;

    public SyncMediaCodec(
            @NonNull MediaCodec codec,
            @NonNull CodecWrapper.CodecCallback callback,
            @NonNull Looper callbackLooper) {

        // Appending the identity hash usually gives each instance's polling thread its own name.
        this.threadName = SyncMediaCodec.class.getName() + System.identityHashCode(this);
        this.codec = codec;
        this.callback = callback;
        this.callbackHandler = new Handler(callbackLooper);
        this.state = State.INIT;
    }

    // Hands the input buffer to the callback; if it is not accepted yet, retries later.
    public static void retryQueueInput(SyncMediaCodec codec, IndexedBuffer inputBuffer) {

        // The callback is offered the buffer first, whatever the state; only a refusal while
        // RUNNING schedules a SyncRetryTask, which calls back here, so a buffer refused five times
        // is offered again about 500 ms after its first delivery.
        if (!codec.callback.onInputBufferAvailable(codec, inputBuffer)
                && codec.state == State.RUNNING) {
            codec.callbackHandler.postDelayed(new SyncRetryTask(codec, inputBuffer), 100);
        }
    }

    // Uses MediaCodec.getOutputBuffers() since MediaCodec.getOutputBuffer() needs API level 21.
    @SuppressWarnings("deprecation")
    @Override
    @Nullable
    public ByteBuffer getOutputBuffer(final int index) {

        ByteBuffer buffer = null;
        // Returns null when the codec is not RUNNING or when the lookup throws, including for an
        // index outside the array; the array is fetched on every call, so dequeueOutput() can
        // ignore buffer-set change codes.
        if (this.state == State.RUNNING) {
            try {
                ByteBuffer[] buffers = this.codec.getOutputBuffers();
                buffer = buffers[index];
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_BUFFER,
                        null,
                        e));
            }
        }
        return buffer;
    }

    @Override
    public void release() {

        if (this.state != State.RELEASED) {
            // Setting RELEASED first makes runnables already queued on the callback looper skip
            // their work, because each checks the state before acting.
            this.state = State.RELEASED;
            // Drops deliveries and retry tasks still queued on this handler.
            callbackHandler.removeCallbacksAndMessages(null);
            if (this.handler != null) {
                // Placing this at the front of the polling thread's queue runs it ahead of the
                // next poll and never during one, so codec.release() happens on the same thread as
                // the dequeue calls.
                this.handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        // Emptying the queue and nulling handler stop dequeueTask, which only
                        // reposts itself while handler is non-null.
                        handler.removeCallbacksAndMessages(null);
                        if (thread != null) {
                            thread.quit();
                        }
                        thread = null;
                        handler = null;
                        codec.release();
                    }
                });
            } else {
                // never configured, or configure failed: no polling thread to release it on
                codec.release();
            }
        }
    }

    @Override
    public void configure(
            @NonNull final MediaFormat format,
            @Nullable final Surface surface) {

        // Only a codec in INIT is configured. A failure reports an error and creates no thread, so
        // a later release() takes the direct path.
        if (this.state == State.INIT) {
            try {
                // A null crypto and flags of 0 set the codec up as a decoder that renders to
                // surface, or to byte buffers when surface is null.
                this.codec.configure(format, surface, null, 0);
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_CONFIGURE_FAILED,
                        null,
                        e));
                return;
            }
            try {
                this.codec.start();
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_START_FAILED,
                        null,
                        e));
                return;
            }
            // RUNNING is set before polling starts, so the first poll finds a running codec.
            this.state = State.RUNNING;
            this.thread = new HandlerThread(threadName);
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
            final Runnable dequeueTask = new Runnable() {
                @Override
                public void run() {
                    dequeueInput();
                    dequeueOutput();
                    // Keep polling the buffers with the synchronous methods.
                    if (handler != null) {
                        // Each poll reschedules itself 10 ms after it ends, so the real interval
                        // is 10 ms plus the polling time; each poll takes at most one input buffer
                        // and one output buffer.
                        handler.postDelayed(this, 10);
                    }
                }
            };
            this.handler.postDelayed(dequeueTask, 10);
        }
    }

    /**
     * Only the first error reaches the callback, on the callback looper; later errors are ignored
     * while the state stays ERROR, and errors after release are dropped.
     */
    public void reportError(@NonNull final AdError e) {

        // The state check and the onCodecError call run on the callback looper, so they stay in
        // order with the buffer deliveries posted there.
        this.callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.ERROR && state != State.RELEASED) {
                    state = State.ERROR;
                    callback.onCodecError(SyncMediaCodec.this, e);
                }
            }
        });
    }

    // Uses MediaCodec.getInputBuffers() since MediaCodec.getInputBuffer() needs API level 21.
    @SuppressWarnings("deprecation")
    public final void dequeueInput() {

        final int index;
        try {
            // A timeout of 0 makes this a non-blocking check, so the polling thread never waits
            // for a buffer.
            index = this.codec.dequeueInputBuffer(0);
        } catch (Exception e) {
            reportError(new AdError(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_DEQUEUE_INPUT_BUFFER,
                    null,
                    e));
            return;
        }
        if (index < 0) {
            // No input buffer is available yet.
            return;
        }

        // Get the new input buffer.
        final ByteBuffer b;
        // If the state has left RUNNING since the dequeue, the index is dropped without being
        // handed out.
        if (this.state == State.RUNNING) {
            try {
                ByteBuffer[] buffers = this.codec.getInputBuffers();
                b = buffers[index];
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_INPUT_BUFFER,
                        null,
                        e));
                return;
            }
        } else {
            return;
        }
        if (b == null) {
            return;
        }

        // index and b are final captures, so each posted runnable carries its own buffer over to
        // the callback looper.
        this.callbackHandler.post(new Runnable() {
            @Override
            public void run() {

                // Checked again because release() or an error may come between posting and
                // running.
                if (state == State.RUNNING) {
                    retryQueueInput(SyncMediaCodec.this, new IndexedBuffer(index, b));
                }
            }
        });
    }

    @Override
    public void queueInputBuffer(
            @NonNull IndexedBuffer indexedBuffer,
            @NonNull CacheChunk chunk,
            int limit) {

        if (this.state == State.RUNNING) {
            try {
                // The offset is always 0 and the size is limit, so the caller must have written
                // the sample from position 0 up to limit; chunk supplies the presentation time and
                // the flags.
                this.codec.queueInputBuffer(
                        indexedBuffer.index,
                        0,
                        limit,
                        chunk.timeUs,
                        chunk.flags);
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_QUEUE_INPUT_BUFFER,
                        null,
                        e));
            }
        }
    }

    @Override
    public void releaseOutputBuffer(@NonNull OutputBuffer outputBuffer, boolean render) {

        if (this.state == State.RUNNING) {
            try {
                // With render true the buffer goes to the configured surface; with false it is
                // simply returned to the codec.
                this.codec.releaseOutputBuffer(outputBuffer.index, render);
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_RELEASE_OUTPUT_BUFFER,
                        null,
                        e));
            }
        }
    }

    public final void dequeueOutput() {

        // A new BufferInfo is needed on each poll because the posted runnable keeps it; a shared
        // one could be overwritten by the next poll before delivery.
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        final int index;
        try {
            index = this.codec.dequeueOutputBuffer(bufferInfo, 0);
        } catch (Exception e) {
            reportError(new AdError(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_DEQUEUE_OUTPUT_BUFFER,
                    null,
                    e));
            return;
        }

        // A new output buffer is ready.
        if (index >= 0) {

            this.callbackHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (state == State.RUNNING) {
                        callback.onOutputBufferAvailable(
                                SyncMediaCodec.this,
                                new OutputBuffer(index, bufferInfo));
                    }
                }
            });
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Other negative results, such as no buffer being ready yet, match neither branch, and
            // the next poll simply tries again.
            final MediaFormat outputFormat;
            try {
                // The format is read on the polling thread right after the codec signals it, and
                // only the result is posted.
                outputFormat = this.codec.getOutputFormat();
            } catch (Exception e) {
                reportError(new AdError(
                        ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_FORMAT,
                        null,
                        e));
                return;
            }

            this.callbackHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (state == State.RUNNING) {
                        callback.onOutputFormatChanged(SyncMediaCodec.this, outputFormat);
                    }
                }
            });
        }
    }
}
