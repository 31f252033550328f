/*
 * Plays a partially cached movie ad by reading audio and video chunks from a cache reader into two
 * buffers and decoding them with separate audio and video renderers. Each state change runs on the
 * work handler's looper, posted as a HandlerCallback wrapped in a MediaStateRunnable; the two
 * surface callbacks are the exception and change state directly. Nearly every path is gated by
 * PlayerState. Preparation decodes a single first frame and parks in PAUSE. Starting playback
 * requests a surface, prepares video, then audio, then runs an audio clock whose ticks keep the
 * buffers filled ahead and drive rendering, stalling or completing as the buffers dictate. Results
 * the UI must see are posted to the main handler as runnables.
 */
package com.elvovia.ad.internal.movie;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.MovieAdController;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.MovieConfig;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.context.SdkContext;
import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.http.movcache.MovieCacheManager;
import com.elvovia.ad.internal.movie.partialcache.AudioClock;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.ClockTimeListener;
import com.elvovia.ad.internal.movie.partialcache.MediaState;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheReader;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheReaderImpl;
import com.elvovia.ad.internal.movie.partialcache.ReaderState;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioBuffer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoBuffer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;
import com.elvovia.ad.internal.view.AdVideoView;
import com.elvovia.ad.internal.view.StallViewRunnable;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PartialCacheMoviePlayer implements MoviePlayer, PartialCacheReader.PartialCacheReaderListener, AudioClock.Listener,
        MovieTextureHolder.SurfaceListener, VideoRenderer.Listener, AudioRenderer.Listener {

    /**
     * Lifecycle states. The usual path runs INIT, WAITING_METADATA,
     * REQUESTING_SURFACE_FOR_FIRST_FRAME, FIRST_FRAME_RENDERING, PAUSE, then
     * REQUESTING_SURFACE_FOR_PLAYING, VIDEO_PREPARING, AUDIO_PREPARING and PLAYING. STALL and
     * STALL_PAUSE wait for data, and COMPLETE and ERROR end playback.
     */
    public enum PlayerState {
        INIT,
        WAITING_METADATA,
        REQUESTING_SURFACE_FOR_FIRST_FRAME,
        FIRST_FRAME_RENDERING,
        PAUSE,
        REQUESTING_SURFACE_FOR_PLAYING,
        VIDEO_PREPARING,
        AUDIO_PREPARING,
        PLAYING,
        COMPLETE,
        STALL,
        STALL_PAUSE,
        ERROR
    }

    /**
     * The identity hash is appended so log lines from different player instances can be told
     * apart.
     */
    public final String logTag = PartialCacheMoviePlayer.class.getName() + System.identityHashCode(this);

    @NonNull
    public final Handler mainHandler;

    @NonNull
    public final AdContext adContext;

    @NonNull
    public final MoviePlayer.MoviePlayerListener listener;

    @NonNull
    public final CacheStore cache;

    /**
     * How far ahead of the playback position the buffers are filled, in microseconds; a stall ends
     * only once this much data is available again.
     */
    public final long bufferDurationUs;

    @NonNull
    public final AdVideoView view;

    @NonNull
    public final MovieTextureHolder textureHolder;

    @NonNull
    public final PartialCacheReader partialCacheReader;

    @NonNull
    public final AudioBuffer audioBuffer;

    @NonNull
    public final VideoBuffer videoBuffer;

    @NonNull
    public final Handler workHandler;

    @NonNull
    public final AudioRenderer audioRenderer;

    @NonNull
    public final VideoRenderer videoRenderer;

    /**
     * Stays -1 until onMetaDataPrepared stores the value the reader reports.
     */
    public int trackIndex = -1;

    @NonNull
    public final MediaState mediaState;

    /**
     * Mostly read and written from work-handler callbacks; each handler checks it first and
     * ignores or warns on states it does not expect.
     */
    @NonNull
    public PlayerState state;

    public PartialCacheMoviePlayer(
            @NonNull MoviePlayerListener listener,
            @NonNull CacheStore cache,
            @NonNull SdkContext sdkContext,
            @NonNull MovieCacheManager movCacheManager,
            @NonNull AdVideoView view,
            @NonNull MovieTextureHolder textureHolder,
            @NonNull Looper looper, @NonNull AdContext adContext) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.state = PlayerState.INIT;
        this.listener = listener;
        this.cache = cache;
        MovieConfig movieConfig = sdkContext.adConfig.movieConfig;
        // The configured duration is in milliseconds, so 1500 ms becomes 1,500,000 us; with no
        // movie config the default is 2,000,000 us (two seconds).
        bufferDurationUs = movieConfig == null ? 2000000L : movieConfig.bufferDurationMs * 1000L;
        this.view = view;
        this.textureHolder = textureHolder;
        // Registers this player so surface creation and release arrive at onSurfaceAvailable and
        // onSurfaceReleased.
        this.textureHolder.setListener(this);

        this.partialCacheReader = new PartialCacheReaderImpl(adContext, cache, sdkContext, movCacheManager, this, looper);
        this.audioBuffer = new AudioBuffer();
        this.videoBuffer = new VideoBuffer();
        // Both renderers receive this same MediaState, and every posted callback receives it as
        // its msg, so position, mute flag and audio clock are shared through it.
        this.mediaState = new MediaState(audioBuffer, videoBuffer);
        this.workHandler = new Handler(looper);
        // Both renderers run on the work handler's looper, so their callbacks and this player's
        // posted work are serialized on one thread.
        this.audioRenderer = new AudioRenderer(workHandler.getLooper(), mediaState, this);
        this.videoRenderer = new VideoRenderer(workHandler.getLooper(), mediaState, this);
        this.adContext = adContext;
    }

    @Override
    public void prepare() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                // Preparation is accepted only from INIT; any other state just logs a warning, so
                // a second prepare without a reset does nothing.
                if (state != PlayerState.INIT) {
                    adContext.warn(logTag, String.format("prepare unexpected state: %s", state.toString()));
                    return;
                }
                state = PlayerState.WAITING_METADATA;
                Throwable error;
                try {
                    // The reader is reset and given a fresh ReaderState and handler before reading
                    // starts; the reader later reports back through onMetaDataPrepared. Any
                    // throwable here is reported as a prepare failure.
                    PartialCacheReaderImpl reader = (PartialCacheReaderImpl) partialCacheReader;
                    reader.reset();
                    reader.readerState = new ReaderState();
                    reader.handler = new Handler(reader.looper);
                    reader.startReading();
                    return;
                } catch (Throwable e) {
                    error = e;
                }
                reportError(new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, null, error));
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void reset() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // Rewinds the shared position so the next preparation and buffering start from the
                // beginning.
                mediaState.positionUs = 0;
                view.resetView();
                ((MovieAdController) listener).onPlayerReset();
                // Drops every callback and message queued on the work handler, including pending
                // clock updates and state transitions, before queuing the reset work.
                workHandler.removeCallbacksAndMessages(null);
                ResetCallback task = new ResetCallback(PartialCacheMoviePlayer.this);
                // ResetCallback is posted before prepare posts its own work, so it runs first on
                // the same looper; prepare's work then proceeds only if the state is INIT at that
                // point.
                workHandler.post(new MediaStateRunnable(PartialCacheMoviePlayer.this, task));
                prepare();
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void pause() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // Only the playing-side states tear down decoding. STALL becomes STALL_PAUSE, so a
                // later recovery lands in PAUSE instead of resuming, and every other state is left
                // unchanged.
                switch (state) {
                    case REQUESTING_SURFACE_FOR_PLAYING:
                    case VIDEO_PREPARING:
                    case AUDIO_PREPARING:
                    case PLAYING:
                        clearView(PartialCacheMoviePlayer.this);
                        state = PlayerState.PAUSE;
                        // Stopping the clock halts onClockUpdate ticks. The video decoder is
                        // released, so resuming must go back through the surface request in start.
                        stopAudioAnimator(PartialCacheMoviePlayer.this, mediaState);
                        view.disableTouch();
                        view.hideControls();
                        audioRenderer.onPause(mediaState);
                        videoRenderer.releaseDecoder(mediaState);
                        break;
                    case STALL:
                        clearView(PartialCacheMoviePlayer.this);
                        state = PlayerState.STALL_PAUSE;
                        break;
                    default:
                        break;
                }
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void onSurfaceAvailable(@NonNull Surface surface) {
        // Runs on the caller's thread rather than the work handler. The codec starts only while a
        // surface is awaited, and the state that requested it decides whether one frame is
        // rendered or full playback is prepared.
        if (state == PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME) {
            videoRenderer.startCodec(mediaState, surface);
            state = PlayerState.FIRST_FRAME_RENDERING;
        } else if (state == PlayerState.REQUESTING_SURFACE_FOR_PLAYING) {
            videoRenderer.startCodec(mediaState, surface);
            state = PlayerState.VIDEO_PREPARING;
        } else {
            adContext.warn(logTag, String.format("onSurfaceCreate unexpected state: %s", state));
        }
    }

    @Override
    public void onSurfaceReleased() {
        // Losing the surface reverts to the matching REQUESTING_SURFACE state, so the next
        // onSurfaceAvailable restarts the codec and the video-then-audio preparation chain.
        switch (state) {
            case FIRST_FRAME_RENDERING:
                state = PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
                videoRenderer.releaseDecoder(mediaState);
                break;
            case VIDEO_PREPARING:
            case AUDIO_PREPARING:
            case PLAYING:
                state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                stopAudioAnimator(mediaState);
                view.disableTouch();
                view.hideControls();
                audioRenderer.onPause(mediaState);
                videoRenderer.releaseDecoder(mediaState);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(@NonNull AdError error) {
        reportError(error);
    }

    @Override
    public void onAudioPlayerReady() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // Audio is prepared last, so reaching PLAYING here means video is already running.
                if (state == PlayerState.AUDIO_PREPARING) {
                    state = PlayerState.PLAYING;
                    // Start the clock that drives playback from the current position.
                    AudioClock audioClock = mediaState.audioClock;
                    // The clock restarts from the saved position with zero elapsed time, so
                    // playback resumes where it paused or stalled. For example, a position of
                    // 4,000,000 us resumes at four seconds.
                    audioClock.startPositionUs = mediaState.positionUs;
                    audioClock.elapsedUs = 0L;
                    audioClock.running = true;
                    audioClock.animator = new TimeAnimator();
                    // ClockTimeListener gets this player as its listener, which makes the
                    // animator's ticks the source of onClockUpdate.
                    audioClock.animator.setTimeListener(new ClockTimeListener(audioClock, PartialCacheMoviePlayer.this));
                    audioClock.animator.start();
                    view.showVideo();
                } else {
                    adContext.warn(logTag, String.format("onAudioPlayerReady unexpected state: %s", state));
                }
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void onVideoPlayerReady() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // On first-frame rendering the decoder is released right after the frame, leaving
                // the player in PAUSE with a still image, and the main thread is told the first
                // frame is ready.
                if (state == PlayerState.FIRST_FRAME_RENDERING) {
                    videoRenderer.releaseDecoder(mediaState);
                    state = PlayerState.PAUSE;
                    view.disableTouch();
                    view.hideControls();
                    mainHandler.post(new FirstFrameRenderedRunnable(PartialCacheMoviePlayer.this));
                } else if (state == PlayerState.VIDEO_PREPARING) {
                    // Video readiness during playback hands off to audio, whose readiness arrives
                    // later in onAudioPlayerReady.
                    state = PlayerState.AUDIO_PREPARING;
                    audioRenderer.onPlay(mediaState);
                } else {
                    adContext.warn(logTag, String.format("onVideoPlayerReady unexpected state: %s", state));
                }
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void onAudioBuffering() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // After an error the buffers and reader have been torn down, so buffering
                // notifications are ignored rather than attempting stall recovery.
                if (state == PlayerState.ERROR) {
                    return;
                }
                checkStall(PartialCacheMoviePlayer.this, mediaState);
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void onVideoBuffering() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                if (state == PlayerState.ERROR) {
                    return;
                }
                checkStall(PartialCacheMoviePlayer.this, mediaState);
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void onClockUpdate(long positionUs) {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // Ticks that arrive after leaving PLAYING, for example already queued before a
                // pause, are dropped with a warning.
                if (state != PlayerState.PLAYING) {
                    adContext.warn(logTag, String.format("onClockUpdate unexpected state: %s", state));
                    return;
                }
                // Reads ahead to position plus the buffer duration. With a two-second buffer at
                // 5,000,000 us it fills up to 7,000,000 us.
                fillBuffersAt(PartialCacheMoviePlayer.this, positionUs + getBufferDurationUs(PartialCacheMoviePlayer.this));
                // End of stream is checked before buffering, so running past the last chunk
                // completes playback instead of being treated as a stall.
                if (hasEndedAt(PartialCacheMoviePlayer.this, positionUs)) {
                    complete(mediaState);
                    return;
                } else if (!isFullyBufferedAt(PartialCacheMoviePlayer.this, positionUs)) {
                    // No data buffered for this position.
                    stall(mediaState);
                    return;
                }
                // The position is stored only after both checks pass, so a stall or completion
                // keeps the last position that was actually rendered.
                mediaState.positionUs = positionUs;
                // Audio is rendered before the video frame for the same position on each tick.
                audioRenderer.discardAndRender(mediaState, positionUs);
                videoRenderer.renderFrame(mediaState, positionUs);
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void onMetaDataPrepared(int trackIndex, @NonNull MediaFormat videoFormat, @Nullable MediaFormat audioFormat) {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                if (state != PlayerState.WAITING_METADATA) {
                    adContext.warn(logTag, String.format("onMetaDataPrepared unexpected state: %s", state.toString()));
                    return;
                }
                // Records the reported track index and moves straight to requesting a surface, so
                // the first frame can be decoded as soon as one exists.
                PartialCacheMoviePlayer.this.trackIndex = trackIndex;
                state = PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
                videoRenderer.attachDecoder(mediaState, videoFormat);
                textureHolder.prepareSurface();
                // With no audio track, prepared stays false. hasEndedAt then ignores the audio
                // end and relies on the video buffer alone.
                getAudioBuffer(PartialCacheMoviePlayer.this).prepared = audioFormat != null;
                if (audioFormat != null) {
                    // No audio decoder is created for a movie without an audio track.
                    audioRenderer.createDecoder(mediaState, audioFormat);
                }
                // Starts filling the buffers before any surface exists, from the current position
                // plus the buffer duration.
                fillBuffersAt(PartialCacheMoviePlayer.this, mediaState.positionUs + getBufferDurationUs(PartialCacheMoviePlayer.this));
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void setMuted(boolean muted) {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // Nothing is done in ERROR or when the flag is unchanged, so repeated calls with
                // the same value do not disable or resume audio twice.
                if (state != PlayerState.ERROR && mediaState.muted != muted) {
                    mediaState.muted = muted;
                    if (mediaState.muted) {
                        audioRenderer.disable(mediaState);
                    } else {
                        audioRenderer.onResume(mediaState);
                    }
                }
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public void start() {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                // Starting during a paused stall returns to STALL, which keeps waiting until
                // resumeFromStall finds enough data. From PAUSE a surface is requested, and the
                // chain continues in onSurfaceAvailable.
                if (state == PlayerState.STALL_PAUSE) {
                    state = PlayerState.STALL;
                } else if (state == PlayerState.PAUSE) {
                    state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                    textureHolder.prepareSurface();
                } else {
                    adContext.warn(logTag, String.format("start unexpected state: %s", state));
                }
            }
        };
        workHandler.post(new MediaStateRunnable(this, work));
    }

    @Override
    public int getCurrentPositionSeconds() {
        // Integer division truncates, so 3,999,999 us reports 3 seconds.
        return (int) (mediaState.positionUs / 1000000);
    }

    @Override
    public int getTrackIndex() {
        return trackIndex;
    }

    @Override
    public void releaseViews() {
        adContext.debug(logTag, "releaseViewCollection");
    }

    public static long getBufferDurationUs(PartialCacheMoviePlayer player) {
        return player.bufferDurationUs;
    }

    // Pulls chunks from the reader until both buffers cover untilUs or the reader has no more data.
    public final boolean fillBuffers(long untilUs) {
        PartialCacheReaderImpl reader = (PartialCacheReaderImpl) partialCacheReader;
        while (true) {
            boolean bHasData = audioBuffer.hasDataAt(untilUs);
            if (!bHasData) {
                CacheChunk chunk = reader.nextAudioChunk();
                if (chunk != null) {
                    audioBuffer.chunks.addLast(chunk);
                    // The last timestamp follows the most recent chunk added; hasEndedAt compares
                    // against it once end of stream is set.
                    audioBuffer.lastTimestampUs = chunk.timeUs;
                    // endOfStream is only ever set here, never cleared, so it stays set after the
                    // final chunk has been seen.
                    if (chunk.endOfStream) {
                        audioBuffer.endOfStream = true;
                    }
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
        }
        while (true) {
            boolean bHasData = videoBuffer.hasDataAt(untilUs);
            if (!bHasData) {
                CacheChunk chunk = reader.nextVideoChunk();
                if (chunk != null) {
                    videoBuffer.chunks.addLast(chunk);
                    videoBuffer.lastTimestampUs = chunk.timeUs;
                    if (chunk.endOfStream) {
                        videoBuffer.endOfStream = true;
                    }
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
        }
        boolean bHasDataAudio = audioBuffer.hasDataAt(untilUs);
        boolean bHasDataVideo = videoBuffer.hasDataAt(untilUs);
        return bHasDataAudio && bHasDataVideo;
    }

    public static void checkStall(PartialCacheMoviePlayer player, MediaState mediaState) {
        // Reached from both buffering callbacks; recovery happens only if the buffers can again
        // cover the buffer duration ahead.
        player.resumeFromStall(mediaState);
    }

    public static boolean fillBuffersAt(PartialCacheMoviePlayer player, long untilUs) {
        return player.fillBuffers(untilUs);
    }

    public static void stopAudioAnimator(PartialCacheMoviePlayer player, MediaState mediaState) {
        player.stopAudioAnimator(mediaState);
    }

    public static void clearView(PartialCacheMoviePlayer player) {
        // Posts the pause notification to the main thread, since the callers run on the work
        // handler.
        player.mainHandler.post(new PauseRunnable(player));
    }

    public final void stopAudioAnimator(MediaState mediaState) {
        AudioClock audioClock = mediaState.audioClock;
        TimeAnimator animator = audioClock.animator;
        // The null check makes repeated calls harmless, so pause, stall, complete and error can
        // each stop the clock without checking whether it is running.
        if (animator != null) {
            animator.end();
            audioClock.animator = null;
        }
    }

    // True once the position has passed the end of the audio stream or the video stream.
    public static boolean hasEndedAt(PartialCacheMoviePlayer player, long positionUs) {
        AudioBuffer audioBuffer = player.audioBuffer;
        // Audio counts as ended only with an audio track, end of stream seen, and the position
        // past the last audio timestamp. With a last timestamp of 10,000,000 us, a position of
        // 10,016,000 us has ended. Video end is decided by the video buffer.
        return (audioBuffer.prepared && audioBuffer.endOfStream && positionUs > audioBuffer.lastTimestampUs)
                || player.videoBuffer.hasEndedAt(positionUs);
    }

    public static AudioBuffer getAudioBuffer(PartialCacheMoviePlayer player) {
        return player.audioBuffer;
    }

    public static boolean isFullyBufferedAt(PartialCacheMoviePlayer player, long positionUs) {
        // Both buffers must hold data at the exact position; if either is short, onClockUpdate
        // stalls.
        return player.audioBuffer.hasDataAt(positionUs) && player.videoBuffer.hasDataAt(positionUs);
    }

    public final void stall(MediaState mediaState) {
        // Tears down like a pause but enters STALL, so a later buffering callback can resume
        // automatically through resumeFromStall.
        state = PlayerState.STALL;
        stopAudioAnimator(mediaState);
        audioRenderer.onPause(mediaState);
        videoRenderer.releaseDecoder(mediaState);
        view.disableTouch();
        view.hideControls();
        // The view's own stall display goes through the view's handler, while the player-level
        // stall notification goes to the main handler.
        view.handler.post(new StallViewRunnable(view));
        mainHandler.post(new StallRunnable(this));
    }

    public final void resumeFromStall(MediaState mediaState) {
        // If the buffers cannot reach the position plus the buffer duration, the method returns
        // without changing state, whatever the current state is.
        if (!fillBuffers(mediaState.positionUs + bufferDurationUs)) {
            return;
        }
        if (state == PlayerState.STALL) {
            // Recovery from an active stall requests a surface, repeating the video-then-audio
            // preparation before the clock restarts.
            state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
            textureHolder.prepareSurface();
            view.showControls();
            mainHandler.post(new StallRecoveryRunnable(PartialCacheMoviePlayer.this));
        } else if (state == PlayerState.STALL_PAUSE) {
            // A stall that was paused recovers into PAUSE, waiting for start.
            state = PlayerState.PAUSE;
            view.showControls();
            mainHandler.post(new StallRecoveryRunnable(PartialCacheMoviePlayer.this));
        }
    }

    public final void complete(MediaState mediaState) {
        // Ends playback with the same teardown as a stall but without a stall view, then notifies
        // the main thread of completion.
        state = PlayerState.COMPLETE;
        stopAudioAnimator(mediaState);
        audioRenderer.onPause(mediaState);
        videoRenderer.releaseDecoder(mediaState);
        view.disableTouch();
        view.hideControls();
        mainHandler.post(new CompletionRunnable(this));
    }

    @Override
    public void reportError(@NonNull AdError error) {
        HandlerCallback work = new HandlerCallback() {

            @Override
            public void handle(Object msg) {
                MediaState mediaState = (MediaState) msg;
                // Teardown releases the audio renderer, resets the video decoder, resets the
                // reader, clears both buffers and releases the surface, then notifies the main
                // thread with the error.
                state = PlayerState.ERROR;
                stopAudioAnimator(PartialCacheMoviePlayer.this, mediaState);
                audioRenderer.onRelease(mediaState);
                videoRenderer.resetDecoder(mediaState);
                ((PartialCacheReaderImpl) partialCacheReader).reset();
                getAudioBuffer(PartialCacheMoviePlayer.this).clear();
                videoBuffer.clear();
                textureHolder.releaseSurface();
                mainHandler.post(new ErrorRunnable(PartialCacheMoviePlayer.this, error));
            }
        };
        // Posted at the front of the queue so the error teardown runs before any already queued
        // work such as clock ticks or transitions.
        workHandler.postAtFrontOfQueue(new FrontMediaStateRunnable(this, work));
    }

}
