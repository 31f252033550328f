package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.AudioClock;
import com.elvovia.ad.internal.movie.partialcache.CacheChunk;
import com.elvovia.ad.internal.movie.partialcache.MediaState;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.ApiLevel21Codec;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.SyncMediaCodec;

import java.io.IOException;

/**
 * An instance of the audio renderer.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioRenderer implements AudioDecoder.DecoderCallback {

    public interface Listener {
        void onAudioPlayerReady();
    }

    @NonNull
    public final Listener listener;

    @NonNull
    public final Handler handler;     // Used for communicating with the service thread

    @NonNull
    public final MediaState mediaState;

    public AudioRenderer(
            @NonNull Looper serviceThreadLooper,
            @NonNull MediaState mediaState,
            @NonNull Listener listener) {
        this.handler = new Handler(serviceThreadLooper);
        this.mediaState = mediaState;
        this.listener = listener;
    }

    //////////////////////////////////////////////////////////////////////////

    // Set {sourceDataFormat}

    // Enter the INIT state
    public void createDecoder(@NonNull MediaState mediaState, @NonNull MediaFormat sourceDataFormat) {
        // Check the current state
        switch(mediaState.state) {
            case INIT_SOUND_TRACK_LESS: {
                if (mediaState.hasSoundTrack) {
                    mediaState.state = MediaState.State.INIT_ENABLED;
                } else {
                    mediaState.state = MediaState.State.INIT_DISABLED;
                }
                mediaState.audioDecoder = new AudioDecoder(sourceDataFormat, handler.getLooper(), this);
                break;
            }
        }
    }

    // Enter the PLAY state
    public void onPlay(@NonNull MediaState mediaState) {
        switch (mediaState.state) {
            case INIT_SOUND_TRACK_LESS: {
                mediaState.state = MediaState.State.PLAYING_SOUND_TRACK_LESS;
                listener.onAudioPlayerReady();
                break;
            }
            case INIT_ENABLED: {
                mediaState.state = MediaState.State.PREPARING_ENABLED;
                startDecoding(mediaState);
                break;
            }
            case INIT_DISABLED: {
                mediaState.state = MediaState.State.PLAYING_DISABLED;
                listener.onAudioPlayerReady();
                break;
            }
        }
    }

    // Rewinds the audio buffer to the current position, starts the clock and creates the decoder.
    public final void startDecoding(@NonNull MediaState mediaState) {
        // Clean up the cached audio data
        AudioBuffer audioBuffer = mediaState.audioBuffer;
        // Read chunks at or after the playback position go back to the front of unreadChunks,
        // newest first, so unreadChunks stays in time order. Example: read 0, 100, 200 and
        // position 150 move 200 back, then 0 and 100 are dropped.
        long currentPlayingTimeUs = mediaState.positionUs;
        while (!audioBuffer.readChunks.isEmpty() &&
                currentPlayingTimeUs <= audioBuffer.readChunks.peekLast().timeUs) {
            audioBuffer.unreadChunks.addFirst(audioBuffer.readChunks.pollLast());
        }
        // now audioBuffer.readChunks can be discarded
        audioBuffer.readChunks.clear();
        // Until the first unread audio data
        long firstAudioDataTimeUs;
        if (!audioBuffer.unreadChunks.isEmpty()) {
            // The clock starts at the first chunk that will be fed to the codec, not at
            // positionUs. In the example above the anchor is 200, not 150.
            firstAudioDataTimeUs = audioBuffer.unreadChunks.peekFirst().timeUs;
        } else {
            firstAudioDataTimeUs = currentPlayingTimeUs;
        }
        // Compute the clock
        AudioClock audioClock = mediaState.audioClock;
        audioClock.enabled = true;
        audioClock.anchorUs = firstAudioDataTimeUs;
        audioClock.elapsedUs = 0;
        audioClock.running = true;

        // Move the decoder to PREPARING
        AudioDecoder audioDecoder = mediaState.audioDecoder;
        // A codec is only created when the decoder is in INIT. Pausing and disabling release the
        // decoder back to INIT, so each resume builds a fresh codec and sink.
        if (audioDecoder.state == AudioDecoder.State.INIT) {
            audioDecoder.state = AudioDecoder.State.PREPARING;
            // With playbackTimeUs at 0, every output whose presentation time is 0 or later is
            // queued in pendingOutputs until discardAndRender raises the limit.
            audioDecoder.playbackTimeUs = 0;
            audioDecoder.pendingOutputs.clear();

            // Now, create the decoder.
            String mime = audioDecoder.format.getString(MediaFormat.KEY_MIME);
            MediaCodec codec;
            try {
                codec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                AdError error = new AdError(
                        ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                        null,
                        e);
                ((PartialCacheMoviePlayer) ((AudioRenderer) audioDecoder.callback).listener).reportError(error);
                // The decoder stays in PREPARING with no codec or sink. The clock has already been
                // started above.
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioDecoder.codec = new ApiLevel21Codec(codec, audioDecoder, audioDecoder.looper);
            } else {
                audioDecoder.codec = new SyncMediaCodec(codec, audioDecoder, audioDecoder.looper);
            }
            audioDecoder.codec.configure(audioDecoder.format, null);
            audioDecoder.sink = new HandlerSink(audioDecoder);

            // Start the sink thread and pass it the source format
            MediaFormat sourceFormat = audioDecoder.format;
            HandlerSink sink = (HandlerSink) audioDecoder.sink;
            if (sink.state == HandlerSink.State.INIT) {
                sink.thread = new HandlerThread(sink.threadName);
                sink.thread.start();
                sink.handler = new Handler(sink.thread.getLooper());
                sink.state = HandlerSink.State.PLAYING;
                // The source format is posted before any sample write reaches this handler, and
                // one looper runs tasks in post order, so the sink sees the format first.
                sink.handler.post(new HandlerSink.SetFormatTask(sink, sourceFormat));
            }
        }
    }

    // Called by the decoder on its first output. Moves PREPARING_ENABLED to PLAYING_ENABLED
    // on the service thread.
    public void enablePlayback() {
        // The state is checked again on the service thread, so only a renderer still in
        // PREPARING_ENABLED becomes PLAYING_ENABLED. A pause or disable that lands in between
        // wins.
        CallbackTask callbackTask = new CallbackTask(this, new HandlerCallback() {
            @Override
            public void handle(Object target) {
                MediaState state = (MediaState) target;
                switch(state.state) {
                    case PREPARING_ENABLED: {
                        state.state = MediaState.State.PLAYING_ENABLED;
                        state.audioClock.start();
                        listener.onAudioPlayerReady();
                        break;
                    }
                }
            }
        });
        handler.post(callbackTask);
    }

    // Enter the RESUME state
    public void onResume(@NonNull MediaState mediaState) {
        // When the previous state is INIT, the decoder is not prepared, so we don't restart audio decoding.
        // Only when the previous state is PLAYING, we enable the audio playback.
        switch (mediaState.state) {
            // No decoder was started from INIT, so re-enabling only marks the state. Decoding
            // begins at the next onPlay.
            case INIT_DISABLED: {
                mediaState.state = MediaState.State.INIT_ENABLED;
                break;
            }
            case PLAYING_SOUND_TRACK_LESS:
            case PLAYING_ENABLED: {
                listener.onAudioPlayerReady();
                break;
            }
            // Audio was turned off during playback, so decoding restarts from the current
            // position.
            case PLAYING_DISABLED: {
                mediaState.state = MediaState.State.PREPARING_ENABLED;
                startDecoding(mediaState);
                break;
            }
        }
    }

    // Enter the PAUSED state
    public void onPause(MediaState mediaState) {
        switch (mediaState.state) {
            case PLAYING_SOUND_TRACK_LESS: {
                mediaState.state = MediaState.State.INIT_SOUND_TRACK_LESS;
                break;
            }
            case PLAYING_DISABLED: {
                mediaState.state = MediaState.State.INIT_DISABLED;
                break;
            }
            case PREPARING_ENABLED:
            case PLAYING_ENABLED:
                // Releasing returns the decoder to INIT, so the next startDecoding creates a new
                // codec and sink thread.
                mediaState.audioDecoder.release();
                mediaState.state = MediaState.State.INIT_ENABLED;
                break;
        }
    }

    // Enter the RELEASED state
    public void onRelease(MediaState mediaState) {
        switch(mediaState.state) {
            case INIT_DISABLED:
            case INIT_ENABLED:
            case PREPARING_ENABLED:
            case PLAYING_DISABLED:
            case PLAYING_ENABLED: {
                mediaState.audioDecoder.release();
                mediaState.audioDecoder = null;
                mediaState.state = MediaState.State.INIT_SOUND_TRACK_LESS;
                break;
            }
        }
    }

    // Enter the DISABLE state
    public void disable(@NonNull MediaState mediaState) {
        switch(mediaState.state) {
            case INIT_DISABLED: {
                // Nop
                break;
            }
            case INIT_ENABLED: {
                mediaState.state = MediaState.State.INIT_DISABLED;
                break;
            }
            case PLAYING_DISABLED:
            case PLAYING_SOUND_TRACK_LESS: {
                listener.onAudioPlayerReady();
                break;
            }
            case PREPARING_ENABLED:
            case PLAYING_ENABLED: {
                mediaState.state = MediaState.State.PLAYING_DISABLED;
                // The clock is marked disabled before the decoder is torn down. Playback is still
                // reported ready, without audio.
                mediaState.audioClock.enabled = false;
                mediaState.audioDecoder.release();
                listener.onAudioPlayerReady();
                break;
            }
        }
    }

    // Discards the audio chunks before |timeUs|, keeping one chunk before it, and while playing
    // renders the pending decoder outputs due before |timeUs| + 1 second.
    public void discardAndRender(@NonNull MediaState mediaState, long timeUs) {
        // Clean up the audio chunks until timeUs
        if (mediaState.state != MediaState.State.INIT_SOUND_TRACK_LESS) {
            AudioBuffer audioBuffer = mediaState.audioBuffer;
            int readChunksCount = 0;
            for (CacheChunk cacheChunk : audioBuffer.readChunks) {
                if (cacheChunk.timeUs >= timeUs) {
                    break;
                }
                readChunksCount++;
            }
            // Example: read chunks 0, 100, 200, 300 with timeUs 250 give a count of 3, so two are
            // dropped and 200, 300 remain. With a count of 0 nothing is dropped.
            if (readChunksCount != audioBuffer.readChunks.size()) {
                // If there is any audio data in readChunks which has timeUs >= timeUs, we will discard
                // all the readChunks until (readChunksCount - 1), leave one readChunk (the last one)
                // before timeUs. That is, we can cover the range [timeUs, ...) using the readChunks.
                for (int i = readChunksCount - 1; i > 0; i--) audioBuffer.readChunks.pollFirst();
            } else {
                // Since all the readChunks are before timeUs,
                // we should lookup unreadChunks for the next.
                int unreadChunksCount = 0;
                for (CacheChunk cacheChunk : audioBuffer.unreadChunks) {
                    if (cacheChunk.timeUs >= timeUs) {
                        break;
                    }
                    unreadChunksCount++;
                }
                // Every known chunk is older than timeUs, so both queues are emptied.
                if (unreadChunksCount == audioBuffer.unreadChunks.size()) {
                    audioBuffer.readChunks.clear();
                    audioBuffer.unreadChunks.clear();
                } else if (unreadChunksCount == 0) {
                    // every unreadChunks are not used
                    // discard every readChunks but leave one before timeUs
                    while (audioBuffer.readChunks.size() > 1) {
                        audioBuffer.readChunks.pollFirst();
                    }
                } else {
                    // clear readChunks entirely
                    audioBuffer.readChunks.clear();
                    // discard useless unread chunks, leaving one before timeUs
                    for (int i = unreadChunksCount - 1; i > 0; i--) {
                        audioBuffer.unreadChunks.pollFirst();
                    }
                }
            }
        }

        if (mediaState.state == MediaState.State.PLAYING_ENABLED) {
            AudioDecoder audioDecoder = mediaState.audioDecoder;
            if (audioDecoder.state == AudioDecoder.State.READY ||
                    audioDecoder.state == AudioDecoder.State.PLAYING) {
                // At least we have enough audio data to play
                audioDecoder.state = AudioDecoder.State.PLAYING;
                
                // Indicate the renderer to accept every output with presentationTimeUs < audioDecoder.playbackTimeUs
                audioDecoder.playbackTimeUs = timeUs + 1000 * 1000L;
                
                // Play all samples that can be played immediately
                while (!audioDecoder.pendingOutputs.isEmpty()) {
                    AudioDecoder.PendingOutput pendingOutput = audioDecoder.pendingOutputs.peekFirst();
                    // Check presentationTimeUs of this output
                    long presentationTimeUs =
                            pendingOutput.type == AudioDecoder.OutputType.OUTPUT_FORMAT_CHANGE ?
                            -1L :
                            pendingOutput.buffer.bufferInfo.presentationTimeUs;
                    // Format changes count as -1, so they always pass and keep their place ahead
                    // of the buffers that follow them.
                    if (presentationTimeUs >= audioDecoder.playbackTimeUs) {
                        break;
                    }
                    // This sample can be played immediately
                    AudioDecoder.PendingOutput output = audioDecoder.pendingOutputs.pollFirst();
                    if (output.type == AudioDecoder.OutputType.OUTPUT_FORMAT_CHANGE) {
                        ((HandlerSink) audioDecoder.sink).setFormat(output.format);
                        continue;
                    }
                    ((HandlerSink) audioDecoder.sink).writeSamples(audioDecoder.copyOutput(output.buffer));
                }
            }
        }
    }

}
