/*
 * Plays a cached movie through MediaPlayer onto a surface supplied by MovieTextureHolder, driven
 * by a PlaybackState machine. prepare or start asks the holder for a surface, and the holder calls
 * back onSurfaceAvailable. That callback builds a player on the cache's movie path and prepares it
 * asynchronously. onPrepared then seeks to savedPosition and either starts playback or posts a
 * prepared notice. Losing the surface tears the player down through releasePlayer and rolls the
 * state back to a waiting state, so a later surface resumes; fields change under lock, while
 * MediaPlayer and view calls run after the lock is dropped.
 */
package com.elvovia.ad.internal.movie;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.AdVideoView;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MoviePlayerImpl implements MoviePlayer, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MovieTextureHolder.SurfaceListener {
    public static final String TAG = MoviePlayerImpl.class.getName();

    /**
     * WAITING_SURFACE states mean a surface was requested, and RENDERING_FIRST_FRAME and
     * PREPARING_FOR_PLAYING mean a player is preparing on a surface. The two paused states record
     * whether a prepared player still exists. The first-frame branch ends paused on one frame, and
     * the playing branch starts playback.
     */
    public enum PlaybackState {
         // basic status
         INITIALIZED,
         WAITING_SURFACE_FOR_FIRST_FRAME,
         RENDERING_FIRST_FRAME,
         PAUSED_WITHOUT_SURFACE,
         WAITING_SURFACE_FOR_PLAYING,
         PREPARING_FOR_PLAYING,
         PLAYING,
         PAUSED_WITH_MEDIA_PLAYER,

         // ended status
         COMPLETE,
         ERROR
    }

    @NonNull public final MoviePlayer.MoviePlayerListener listener;
    @NonNull public final CacheStore movieCache;
    @NonNull public final AdVideoView adVideoView;
    @NonNull public final MovieTextureHolder textureHolder;
    @NonNull public final Handler handler;

    // protects the state of the movie player.
    @NonNull public final Object lock;

    /**
     * Cleared whenever a surface arrives or the player is released, so callers check state, not
     * this field, before using it; it is used only in PLAYING or PAUSED_WITH_MEDIA_PLAYER.
     */
    @Nullable public MediaPlayer mediaPlayer;
    public int duration;
    /**
     * Position in milliseconds that onPrepared restores with seekTo; it is updated on pause, on
     * completion and on release while playing, and zeroed by reset.
     */
    public int savedPosition;
    public boolean soundEnabled;
    @NonNull public PlaybackState state;
    /**
     * Counts recreations done by onError; it is not reset after construction, so the limit of 3
     * holds for the object's whole life.
     */
    public int retryCount;

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves info events unhandled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        boolean recovered = false;

        // retry a limited number of times by recreating the player
        if (what == -38 && extra == 0 && retryCount < 3) {

            // Only this exact what/extra pair is retried, and at most 3 times, by tearing the
            // player down and asking the holder for its surface again, which builds a new player.
            recovered = true;
            retryCount++;

            // releasePlayer first rolls the state back to a waiting state, so the surface callback
            // that follows builds the new player in the same mode; the holder hands back its
            // current surface if it still has one.
            releasePlayer();
            textureHolder.prepareSurface();
        }

        if (!recovered) {
            listener.onPlayerError(
                MoviePlayerImpl.this,
                new AdError(
                    ErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION,
                    String.format("what: %d, extra: %d, retry: %d", what, extra, retryCount),
                    null
                )
            );
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Duration is read before taking the lock, so no player call runs while the lock is held.
        int mediaDuration = mp.getDuration();

        PlaybackState startPlaybackState;
        boolean localSoundEnabled;

        synchronized (lock) {
            this.duration = mediaDuration;
            this.mediaPlayer = mp;
            localSoundEnabled = this.soundEnabled;

            // Only three states continue: PREPARING_FOR_PLAYING becomes PLAYING,
            // RENDERING_FIRST_FRAME becomes PAUSED_WITH_MEDIA_PLAYER, and
            // WAITING_SURFACE_FOR_FIRST_FRAME is kept; any other state means the player was paused
            // or torn down meanwhile, and nothing more is done.
            switch (state) {
                case PREPARING_FOR_PLAYING:
                    state = PlaybackState.PLAYING;
                    break;
                case RENDERING_FIRST_FRAME:
                    state = PlaybackState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                case PAUSED_WITHOUT_SURFACE:
                    return;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    break;
                default:
                    return;
            }

            startPlaybackState = state;
        }

        // Seeking resumes where pause or release left off, or at 0 after reset; the volume uses
        // the copy taken under the lock, so a setSoundEnabled call made before preparation
        // finished is honoured.
        mp.seekTo(savedPosition);
        mp.setVolume(localSoundEnabled ? 1f : 0f, localSoundEnabled ? 1f : 0f);

        if (startPlaybackState == PlaybackState.PLAYING) {
            mp.start();
            // the video will start playing here.
            adVideoView.startRendering();
        } else if (startPlaybackState == PlaybackState.PAUSED_WITH_MEDIA_PLAYER) {
            // On the first-frame path the player stays paused after seeking, and the listener
            // learns on the main looper that it is ready.
            handler.post(new PreparedNotifier(this));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion also releases the surface; the holder's later onSurfaceReleased reaches
        // releasePlayer, which leaves COMPLETE untouched.
        int position = mp.getCurrentPosition();
        synchronized (lock) {
            this.savedPosition = position;
            state = PlaybackState.COMPLETE;
        }

        adVideoView.pauseRendering();
        adVideoView.stopRendering();
        textureHolder.releaseSurface();

        handler.post(new CompletionNotifier(this));
    }

    @Override
    public int getCurrentPosition() {
        final MediaPlayer currentMediaPlayer;
        synchronized (lock) {
            // Outside PLAYING the player may be paused or gone, so the saved position is returned;
            // after a pause at 4200 ms this returns 4200 without touching the player.
            if (state != PlaybackState.PLAYING) return savedPosition;
            currentMediaPlayer = mediaPlayer;
        }
        return currentMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Zero until the first onPrepared.
        return duration;
    }

    @Override
    public void reset() {
        synchronized (lock) {
            // Otherwise the position goes back to 0 and the state to INITIALIZED before the
            // surface is released, so the closing prepare call passes its INITIALIZED check and
            // requests a fresh surface.
            if (state == PlaybackState.ERROR) {
                return;
            }
            savedPosition = 0;
            state = PlaybackState.INITIALIZED;
        }
        adVideoView.clearRendering();
        textureHolder.releaseSurface();
        prepare();
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        final MediaPlayer currentMediaPlayer;

        synchronized (lock) {
            currentMediaPlayer = mediaPlayer;
            this.soundEnabled = enabled;

            // if there is not current player, we'll set soundEnabled field and return so that we can
            // respect that value when the media player is ready.
            if (state != PlaybackState.PAUSED_WITH_MEDIA_PLAYER && state != PlaybackState.PLAYING) {
                return;
            }
        }

        // the player is prepared. set the sound enabled.
        currentMediaPlayer.setVolume(enabled ? 1f : 0f, enabled ? 1f : 0f);
    }

    public MoviePlayerImpl(@NonNull MoviePlayerListener listener, @NonNull CacheStore movieCache,
        @NonNull AdVideoView adVideoView, @NonNull MovieTextureHolder textureHolder) {
        this.lock = new Object();
        this.savedPosition = 0;
        this.listener = listener;
        this.movieCache = movieCache;
        this.adVideoView = adVideoView;
        this.textureHolder = textureHolder;

        // Registering also clears any surface request the holder had remembered.
        this.textureHolder.setListener(this);
        this.mediaPlayer = null;
        this.duration = 0;
        this.soundEnabled = true;
        this.state = PlaybackState.INITIALIZED;
        this.retryCount = 0;
        // Notifier tasks go to the main looper, so the prepared, pause and completion callbacks
        // arrive there.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start() {
        final MediaPlayer currentMediaPlayer;

        final PlaybackState playbackState;
        synchronized (lock) {
            currentMediaPlayer = mediaPlayer;
            // From PAUSED_WITHOUT_SURFACE a surface must be fetched again, and onPrepared will
            // start playback; from PAUSED_WITH_MEDIA_PLAYER the existing player resumes directly.
            // start before prepare, after completion or after an error does nothing.
            switch (state) {
                case PAUSED_WITHOUT_SURFACE:
                    state = PlaybackState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlaybackState.PLAYING;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    // already on the way to playing.
                    return;
                case INITIALIZED:
                case COMPLETE:
                case ERROR:
                    return;
                default:
                    break;
            }
            playbackState = state;
        }

        if (playbackState == PlaybackState.WAITING_SURFACE_FOR_PLAYING) {
            textureHolder.prepareSurface();
        } else if (playbackState == PlaybackState.PLAYING) {
            currentMediaPlayer.start();
            adVideoView.startRendering();
        }
    }

    @Override
    public void prepare() {
        synchronized (lock) {
            // Only the first call after construction or reset acts; repeated calls are ignored.
            if (state != PlaybackState.INITIALIZED) {
                return;
            }
            state = PlaybackState.WAITING_SURFACE_FOR_FIRST_FRAME;
        }
        textureHolder.prepareSurface();
    }

    @Override
    public void onSurfaceAvailable(@NonNull Surface surface) {
        synchronized (lock) {
            // The field is cleared at once, so no caller uses a player from an earlier surface
            // while the new one is built.
            mediaPlayer = null;
            // A surface arriving in RENDERING_FIRST_FRAME or PLAYING restarts preparation on it.
            // While paused with a player, it only demotes the state to PAUSED_WITHOUT_SURFACE, so
            // a later start fetches a surface again.
            switch (state) {
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    state = PlaybackState.RENDERING_FIRST_FRAME;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                    state = PlaybackState.PREPARING_FOR_PLAYING;
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlaybackState.PAUSED_WITHOUT_SURFACE;
                    return;
                case INITIALIZED:
                case PAUSED_WITHOUT_SURFACE:
                case COMPLETE:
                case ERROR:
                    return;
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    state = PlaybackState.PREPARING_FOR_PLAYING;
                    break;
            }
        }

        final MediaPlayer mp;
        try {
            mp = new MediaPlayer();
            mp.setSurface(surface);

            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);

            // The cached file is made readable before its path is handed to the player; on failure
            // the error is reported and no player is stored.
            Result readableResult = movieCache.makeReadable(true);
            if (!readableResult.success) {
                listener.onPlayerError(
                    this,
                    new AdError(
                        ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED,
                        null,
                        null,
                        readableResult.error
                    )
                );
                return;
            }


            mp.setDataSource(movieCache.getMoviePath());
            // prepareAsync returns at once; onPrepared finishes the work later.
            mp.prepareAsync();
        } catch (IOException e) {
            listener.onPlayerError(
                this,
                new AdError(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION, null, e)
            );
            return;
        } catch (IllegalStateException e) {
            listener.onPlayerError(
                this,
                new AdError(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION, null, e)
            );
            return;
        }

        synchronized (lock) {
            // The player is published only after setup succeeds; if onPrepared ran first, it has
            // already stored the same player.
            mediaPlayer = mp;
        }
    }

    @Override
    public void onSurfaceReleased() {

        // The listener is told before the player is torn down.
        listener.onMovieSurfaceReleased();
        releasePlayer();
    }

    @Override
    public void pause() {
        final MediaPlayer mp;
        final PlaybackState currentPlaybackState;
        synchronized (lock) {
            mp = mediaPlayer;
            switch (state) {
                case PREPARING_FOR_PLAYING:
                case WAITING_SURFACE_FOR_PLAYING:
                    state = PlaybackState.PAUSED_WITHOUT_SURFACE;
                    break;
                case PLAYING:
                    state = PlaybackState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    break;
                case INITIALIZED:
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                case COMPLETE:
                case ERROR:
                    return;
            }

            currentPlaybackState = state;
        }

        // Only a pause from PLAYING saves the position and pauses the player; in the first-frame
        // states rendering is still stopped and the pause notice is still posted.
        if (currentPlaybackState == PlaybackState.PAUSED_WITH_MEDIA_PLAYER) {
            savedPosition = mp.getCurrentPosition();
            mp.pause();
        }
        adVideoView.pauseRendering();
        adVideoView.stopRendering();
        handler.post(new PauseNotifier(this));
    }

    @Override
    public void stop() {
        // Stopping only drops the player; the state is rolled back, not reset, so a later surface
        // resumes from savedPosition.
        releasePlayer();
    }

    public final void releasePlayer() {
        final MediaPlayer mp;
        final PlaybackState currentPlaybackState;
        synchronized (lock) {
            mp = mediaPlayer;
            currentPlaybackState = state;

            // Each state rolls back to the waiting state with the same goal: playing states to
            // WAITING_SURFACE_FOR_PLAYING, first-frame states to WAITING_SURFACE_FOR_FIRST_FRAME,
            // and paused states to PAUSED_WITHOUT_SURFACE.
            switch (state) {
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    state = PlaybackState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    state = PlaybackState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                case PAUSED_WITHOUT_SURFACE:
                    state = PlaybackState.PAUSED_WITHOUT_SURFACE;
                    break;
                case ERROR:
                case COMPLETE:
                case INITIALIZED:
                    break;
            }
            mediaPlayer = null;
        }

        // if there is no MediaPlayer
        if (mp == null) return;

        int position = 0;
        // The position is read before reset and release make it unavailable, and it is stored only
        // after the player is gone; releasing at 7300 ms while PLAYING makes the next onPrepared
        // seek to 7300.
        if (currentPlaybackState == PlaybackState.PLAYING) {
            position = mp.getCurrentPosition();
        }

        // detach the surface.
        mp.setSurface(null);
        // remove the data source.
        mp.reset();

        // release other internal resources of the player.
        mp.release();

        if (currentPlaybackState == PlaybackState.PLAYING) {
            synchronized (lock) {
                savedPosition = position;
            }
        }
    }
}
