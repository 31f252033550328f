/*
 * Owns one AudioTrack that is created, replaced and written only from tasks run on the sink's
 * handler. setFormat and writeSamples wrap their argument in a task and post it, or drop it while
 * no handler is set, so formats and samples are applied in posting order. applyFormat builds a new
 * 16-bit streaming track only when the sample rate or channel count differs from the current one.
 * The first failure moves the state to ERROR and tells the callback, after which later tasks
 * return without touching the track.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

/**
 * Plays 16-bit PCM through an AudioTrack on its own thread: the renderer starts the thread and
 * posts the format and the samples to it in order; ReleaseTask ends it.
 */
public class HandlerSink implements AudioSink {

    /** INIT until the renderer starts the thread, PLAYING until released or the first error. */
    public enum State {
        INIT,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    @NonNull public final AudioSink.SinkCallback callback;
    @NonNull public final String threadName;
    @NonNull public volatile State state = State.INIT;
    @Nullable public HandlerThread thread;
    @Nullable public volatile Handler handler;
    @Nullable public AudioTrack track;
    private int trackSampleRate;
    private int trackChannels;

    public HandlerSink(@NonNull AudioSink.SinkCallback callback) {
        this.callback = callback;
        // The identity hash code is appended to the class name to give each sink its own thread
        // name.
        this.threadName = HandlerSink.class.getName() + System.identityHashCode(this);
    }

    /** Sets the PCM format of the samples that follow it (on the sink's thread). */
    public static class SetFormatTask implements Runnable {
        @NonNull public final HandlerSink sink;
        @NonNull public final MediaFormat format;

        public SetFormatTask(@NonNull HandlerSink sink, @NonNull MediaFormat format) {
            this.sink = sink;
            this.format = format;
        }

        @Override
        public void run() {
            sink.applyFormat(format);
        }
    }

    /** Plays samples (on the sink's thread). */
    public static class WriteSamplesTask implements Runnable {
        @NonNull public final HandlerSink sink;
        @NonNull public final byte[] samples;

        public WriteSamplesTask(@NonNull HandlerSink sink, @NonNull byte[] samples) {
            this.sink = sink;
            this.samples = samples;
        }

        @Override
        public void run() {
            sink.write(samples);
        }
    }

    public void setFormat(@NonNull MediaFormat format) {
        // Reads the volatile handler once so the null check and the post use the same value.
        Handler h = handler;
        if (h != null) {
            h.post(new SetFormatTask(this, format));
        }
    }

    public void writeSamples(@NonNull byte[] samples) {
        Handler h = handler;
        if (h != null) {
            h.post(new WriteSamplesTask(this, samples));
        }
    }

    public static void releaseSinkResources(@NonNull HandlerSink sink) {
        if (sink.track != null) {
            sink.track.release();
            sink.track = null;
        }
    }

    final void applyFormat(@NonNull MediaFormat format) {
        // Formats lacking the sample rate or channel count are ignored, and so is every format
        // once the sink is not playing.
        if (state != State.PLAYING || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                || !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            return;
        }
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Same rate and channels as the current track keeps that track: 44100 Hz stereo twice in a
        // row builds only one.
        if (track != null && sampleRate == trackSampleRate && channels == trackChannels) {
            return;
        }
        releaseSinkResources(this);
        try {
            // A channel count of 1 gives mono; every other count is played as stereo.
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 4096 bytes, even when getMinBufferSize reports less or
            // returns a negative error code.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
            trackSampleRate = sampleRate;
            trackChannels = channels;
            track.play();
        } catch (Exception e) {
            fail(new AdError(ErrorCode.AUDIO_SINK_AUDIO_TRACK_CREATE_FAILED, null, e));
        }
    }

    final void write(@NonNull byte[] samples) {
        if (state != State.PLAYING || track == null) {
            return;
        }
        // AudioTrack.write returns a negative error code on failure.
        int written = track.write(samples, 0, samples.length);
        if (written < 0) {
            fail(new AdError(ErrorCode.AUDIO_SINK_AUDIO_TRACK_WRITE_FAILED, "AudioTrack.write: " + written));
        }
    }

    private void fail(@NonNull AdError error) {
        // Set before the callback so tasks still queued on the handler see ERROR and return.
        state = State.ERROR;
        callback.onSinkError(this, error);
    }
}
