/*
 * Shows a MediaPlayer's video on a SurfaceView, keeps a small playback state, and reports surface
 * and playback events to a VideoListener. setMediaPlayer attaches a player, hooks its completion
 * and error listeners, and points it at the current surface. The surface callback re-attaches or
 * detaches the display as the surface is created and destroyed, so either the player or the
 * surface can come first. setVideoSize and onMeasure size the view from the video dimensions, and
 * the play, pause and volume methods act on the attached player.
 */
package com.amoad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class VideoSurfaceView extends SurfaceView {

    private static final String TAG = VideoSurfaceView.class.getSimpleName();

    // 0: idle, 2: prepared, 3: started, 4: paused, 5: completed, -1: error
    private int state = 0;

    MediaPlayer mediaPlayer;

    private SurfaceHolder surfaceHolder;

    VideoListener listener;

    private boolean muted;

    private int videoWidth;
    private int videoHeight;

    float volume;

    VideoSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
        // Requests the push-buffer surface type that media playback needs on older platform
        // versions; later versions set it on their own.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /**
     * Requires an attached player; it reads mediaPlayer without a null check.
     */
    final void startPlayback() {
        mediaPlayer.start();
        setState(3);
    }

    final void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            // 渡されたビデオサイズをSurfaceHolderに設定。
            // 内部でリクエストレイアウトが呼ばれるので、自動的にonMeasureメソッドが呼ばれる。
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);
        }
    }

    final void setMediaPlayer(MediaPlayer mediaPlayer) {
        // Passing the player that is already attached does nothing; null or a different player
        // first detaches the current one.
        if (mediaPlayer == null || !mediaPlayer.equals(this.mediaPlayer)) {

            // ２重開放防止
            if (this.mediaPlayer != null) {
                setState(0);
                this.mediaPlayer.setOnCompletionListener(null);
                this.mediaPlayer.setOnErrorListener(null);
                this.mediaPlayer.setDisplay(null);
                // Pauses and detaches the old player but does not release it here.
                this.mediaPlayer.pause();
                this.mediaPlayer = null;
            }

            if (mediaPlayer != null) {
                this.mediaPlayer = mediaPlayer;
                this.mediaPlayer.setOnCompletionListener(completionListener);
                this.mediaPlayer.setOnErrorListener(errorListener);
                // surfaceHolder is null until surfaceCreated, which then sets the display itself.
                this.mediaPlayer.setDisplay(surfaceHolder);
                setState(2);
                // Takes the size from the new player at once; if either dimension is 0, the
                // holder's size is left unchanged.
                setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        }
    }

    final void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    /**
     * MediaPlayer accepts pause() only once playback has started. When idle or just prepared
     * (state 0 to 2), start() runs first so that pause() is legal; a player in error is not
     * started.
     */
    final void pausePlayback() {
        if (0 <= state && state <= 2) {
            mediaPlayer.start();
        }
        mediaPlayer.pause();
        setState(4);
    }

    final void rewind() {
        mediaPlayer.seekTo(0);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            VideoSurfaceView.this.surfaceHolder = surfaceHolder;

            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }

            if (listener != null) {
                listener.onSurfaceCreated();
            }
        }

        @Override
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // not use
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            VideoSurfaceView.this.surfaceHolder = null;

            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }

            if (listener != null) {
                listener.onSurfaceDestroyed();
            }
        }
    };

    /**
     * Sends 0 to both channels when muted, otherwise volume. With no player attached nothing
     * happens, and the flag takes effect only on a later applyVolume call.
     */
    final void applyVolume() {
        if (mediaPlayer != null) {
            float volumeValue = muted ? 0.0f : volume;
            mediaPlayer.setVolume(volumeValue, volumeValue);
        }
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
            setState(5);
            if (listener != null) {
                listener.onPlaybackCompleted();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            setState(-1);
            if (listener != null) {
                listener.onPlaybackError();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };


    final long getPosition() {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    final long getDuration() {
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Treats the view as playable when a player is attached and the state is neither idle (0) nor
     * error (-1).
     */
    final boolean isPlayable() {
        return (mediaPlayer != null) && (state != -1) && (state != 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scales to cover the space while keeping the video's aspect ratio, so one side may exceed
        // the available size. Example: a 400x400 video in 1000x500 space gives 400*500 < 400*1000,
        // so width 1000 and height 400*1000/400 = 1000. A 1600x400 video gives height 500 and
        // width 1600*500/400 = 2000. Without a video size, the given size is used.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int calculatedWidth = width;
        int calculatedHeight = height;
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height < videoHeight * width) {
                calculatedWidth = width;
                calculatedHeight = videoHeight * width / videoWidth;
            } else {
                calculatedHeight = height;
                calculatedWidth = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(calculatedWidth, calculatedHeight);
    }

    /**
     * Receives callbacks raised from the surface and player listeners; while listener is null,
     * these events are dropped.
     */
    static interface VideoListener {
        void onSurfaceCreated();
        void onSurfaceDestroyed();
        void onPlaybackCompleted();
        void onPlaybackError();
    }
}
