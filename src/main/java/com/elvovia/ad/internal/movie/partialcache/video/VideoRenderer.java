/*
 * Runs a SampleBufferRenderer stored in MediaState for a movie player. attachDecoder must come
 * first, because startCodec reads mediaState.sampleBufferRenderer, creates the platform decoder
 * and configures it on a surface. renderFrame is then called with the playback time to show or
 * drop decoded frames and to trim the chunk history, and it releases the decoder once loading is
 * done and playback has passed the end. The first ready frame is posted to the handler and passed
 * to the player's onVideoPlayerReady, while errors go straight to the player's reportError.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.MediaState;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.ApiLevel21Codec;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.SyncMediaCodec;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoRenderer implements SampleBufferRenderer.Listener {
    // Implemented by PartialCacheMoviePlayer.
    public interface Listener {
        /**
         * Called on the handler thread once the first frame at or after the start time has been
         * rendered.
         */
        void onVideoPlayerReady();
    }

    /**
     * Each decoder's handler is built on this handler's looper, so codec callbacks and the ready
     * notification run on the same thread.
     */
    @NonNull
    public final Handler handler;

    /**
     * SampleBufferRenderer reads the VideoBuffer through this field, while the methods here use
     * the MediaState passed to them.
     */
    @NonNull
    public final MediaState mediaState;

    /**
     * notifyError casts this to PartialCacheMoviePlayer.
     */
    @NonNull
    public final Listener listener;

    public VideoRenderer(
            @NonNull Looper looper,
            @NonNull MediaState mediaState,
            @NonNull Listener listener) {
        this.handler = new Handler(looper);
        this.mediaState = mediaState;
        this.listener = listener;
    }

    /**
     * The new renderer starts in INIT without a codec; the platform decoder is created only in
     * startCodec.
     */
    public void attachDecoder(@NonNull MediaState mediaState, MediaFormat mediaFormat) {
        SampleBufferRenderer decoder = new SampleBufferRenderer(
                mediaFormat,
                new Handler(handler.getLooper()), this);
        mediaState.sampleBufferRenderer = decoder;
    }

    /**
     * Leaves the renderer in mediaState, so startCodec can start it again from INIT. resetDecoder
     * also clears it, which requires attachDecoder before the next start.
     */
    public void releaseDecoder(@NonNull MediaState mediaState) {
        SampleBufferRenderer decoder = mediaState.sampleBufferRenderer;
        if (decoder != null) {
            decoder.release();
        }
    }

    public void resetDecoder(MediaState mediaState) {
        SampleBufferRenderer decoder = mediaState.sampleBufferRenderer;
        if (decoder != null) {
            decoder.release();
            mediaState.sampleBufferRenderer = null;
        }
    }

    public void startCodec(@NonNull MediaState mediaState, @NonNull Surface surface) {
        // Put the chunks already given to the decoder back in front of the pending ones.
        VideoBuffer videoBuffer = mediaState.videoBuffer;
        // Taking from the back and adding to the front keeps the order. For example, queued [A, B]
        // with pending [C] becomes pending [A, B, C], so the new codec starts from the oldest
        // chunk still kept.
        while (!videoBuffer.queuedChunks.isEmpty()) {
            videoBuffer.pendingChunks.addFirst(videoBuffer.queuedChunks.pollLast());
        }

        // start the codec
        SampleBufferRenderer decoder = mediaState.sampleBufferRenderer;
        long playbackStartTimeUs = mediaState.startTimeUs;
        // Only a renderer in INIT is started; one that is running or has failed is left as it is.
        if (decoder.state != SampleBufferRenderer.State.INIT) {
            return;
        }
        decoder.state = SampleBufferRenderer.State.FIRST_FRAME_RENDERING;

        final MediaCodec mediaCodec;
        try {
            // If no codec on the device can play the video back, createDecoderByType raises
            // the exception.
            mediaCodec = MediaCodec.createDecoderByType(decoder.format.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            // The failure goes through the decoder's listener, which is this renderer, on to the
            // player.
            AdError error = new AdError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, null, e);
            ((VideoRenderer) decoder.listener).notifyError(error);
            return;
        }
        // Both wrappers get the renderer as their callback and the decoder handler's looper; the
        // choice depends only on the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decoder.codec = new ApiLevel21Codec(mediaCodec, decoder, decoder.handler.getLooper());
        } else {
            decoder.codec = new SyncMediaCodec(mediaCodec, decoder, decoder.handler.getLooper());
        }
        // Assigned before configure, so it is already in place whatever the wrapper starts during
        // configuration.
        decoder.startTimeUs = playbackStartTimeUs;
        decoder.codec.configure(decoder.format, surface);
    }

    /**
     * Posted rather than called, so the player is told on the handler thread after
     * onOutputBufferAvailable returns.
     */
    public void notifyReady() {
        HandlerCallback<MediaState> handlerCallback = new HandlerCallback<MediaState>() {
            @Override
            public void handle(MediaState on) {
                listener.onVideoPlayerReady();
            }
        };
        handler.post(new HandlerCallbackRunnable(this, handlerCallback));
    }

    /**
     * Unlike notifyReady, this calls the player directly on the caller's thread.
     */
    public void notifyError(AdError error) {
        ((PartialCacheMoviePlayer) listener).reportError(error);
    }

    public void renderFrame(@NonNull MediaState mediaState, long currentTimeUs) {
        if (mediaState.sampleBufferRenderer == null) {
            return;
        }
        VideoBuffer videoBuffer = mediaState.videoBuffer;
        boolean release = false;
        // Decided here but done last, so this call still shows frames and trims chunks before the
        // decoder goes away.
        if (videoBuffer.loadCompleted && currentTimeUs > videoBuffer.endTimeUs) {
            release = true;
        }
        SampleBufferRenderer decoder = mediaState.sampleBufferRenderer;
        // The first call after READY switches to PLAYING. In any other state no frames are
        // released here.
        if (decoder.state == SampleBufferRenderer.State.READY
                || decoder.state == SampleBufferRenderer.State.PLAYING) {
            decoder.state = SampleBufferRenderer.State.PLAYING;
            // onOutputBufferAvailable compares new frames with this time to render late ones at
            // once.
            decoder.renderTimeUs = currentTimeUs;

            if (decoder.hasPendingSampleBefore(currentTimeUs)) {
                // Drop the buffers before currentTimeUs without rendering them, except the last
                // one, which is rendered.
                OutputBuffer buffer = decoder.pendingBuffers.pollFirst();
                // Each buffer is released unrendered while the next one is still before
                // currentTimeUs, and the last one polled is rendered. For example, with pending
                // 100, 200, 300 and current time 250, frame 100 is dropped, 200 is shown and 300
                // stays.
                while (decoder.hasPendingSampleBefore(currentTimeUs)) {
                    decoder.codec.releaseOutputBuffer(buffer, false);
                    buffer = decoder.pendingBuffers.pollFirst();
                }
                decoder.codec.releaseOutputBuffer(buffer, true);
            }
        }

        // Once playback reaches the last queued key frame, forget the chunks before it.
        if (videoBuffer.lastKeyFrameTimeUs != videoBuffer.trimmedKeyFrameTimeUs
                && videoBuffer.lastKeyFrameTimeUs <= currentTimeUs) {
            // trimmedKeyFrameTimeUs keeps this step from running twice for the same key frame. For
            // example, with the last key frame at 4000000 and current time 4100000, every queued
            // chunk before 4000000 is discarded, even when no frames are being rendered.
            while (!videoBuffer.queuedChunks.isEmpty()
                    && videoBuffer.queuedChunks.peekFirst().timeUs < videoBuffer.lastKeyFrameTimeUs) {
                videoBuffer.queuedChunks.pollFirst();
            }
            videoBuffer.trimmedKeyFrameTimeUs = videoBuffer.lastKeyFrameTimeUs;
        }

        if (release) {
            releaseDecoder(mediaState);
            // Clearing the reference makes later calls return at the first check.
            mediaState.sampleBufferRenderer = null;
        }
    }

}
