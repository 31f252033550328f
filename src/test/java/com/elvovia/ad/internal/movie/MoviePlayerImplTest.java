/*
 * Robolectric tests that drive MoviePlayerImpl over a cached movie entry, with a listener that
 * records each callback as a string in events so the tests can assert the order of callbacks.
 * setUp builds a file-backed ResourceCache in a temporary folder and writes a few bytes under the
 * entry's key. It registers a 10000 ms media length for the entry's path with ShadowMediaPlayer
 * and pairs the player with a MovieTextureHolder on the main looper. Tests move the main looper's
 * clock with idle, and the shadow player's position follows that simulated time.
 */
package com.elvovia.ad.internal.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.view.AdVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerImplTest {
    /**
     * Each test gets a fresh directory, so cached files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Assertions compare this whole list, so every callback, including ones a test does not
     * expect, shows up in the order it arrived.
     */
    private final List<String> events = new ArrayList<>();
    private MovieTextureHolder holder;
    private MoviePlayerImpl player;

    private final MoviePlayer.MoviePlayerListener listener = new MoviePlayer.MoviePlayerListener() {
        public void onPlayerPrepared(MoviePlayer p) { events.add("prepared"); }
        public void onPlayerCompleted(MoviePlayer p) { events.add("completed"); }
        public void onPlayerPaused(MoviePlayer p) { events.add("paused"); }
        public void onPlayerError(MoviePlayer p, AdError error) { events.add("error " + error.code); }
        public void onMovieSurfaceReleased() { events.add("surfaceReleased"); }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        FileStorage storage = new FileStorage(new File(folder.getRoot(), "cache"), new AdContext());
        ResourceCache cache = new ResourceCache(new StorageManager(storage), new HandlerThreadPool("test", 1), new Clock(), new AdContext());
        // The cache is restored against version 1 before any entry is taken from it, as every test
        // in these files does.
        cache.restore(1);
        CacheStore entry = cache.getEntry(new AdResource("http://127.0.0.1/movie.mp4", false));
        // The bytes only make the entry's file exist on disk; the shadow player takes its 10000 ms
        // duration from the media info registered on the next line.
        storage.saveData(entry.getResourceKey(), new byte[] {0, 0, 0, 24});
        // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay, so preparation
        // finishes in the same idle pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.getMoviePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        holder = new MovieTextureHolder(app, Looper.getMainLooper(), new AdContext());
        player = new MoviePlayerImpl(listener, entry, new AdVideoView(app, holder.textureView), holder);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Prepares first and then hands the holder a surface; idle(0) then runs the tasks those two
     * steps posted without moving the clock.
     */
    private void prepareWithSurface() {
        player.prepare();
        holder.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        idle(0);
    }

    @Test
    public void preparesStartsPausesAndCompletes() {
        prepareWithSurface();
        assertEquals(List.of("prepared"), events);
        // A prepared player waits paused until start is called.
        assertEquals(MoviePlayerImpl.PlaybackState.PAUSED_WITH_MEDIA_PLAYER, player.state);
        assertEquals(10000, player.getDuration());
        MediaPlayer mp = player.mediaPlayer;

        player.start();
        // Advancing 2000 ms of simulated time moves the shadow's position to 2000, which is
        // checked after the pause.
        idle(2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertTrue(player.adVideoView.rendering);
        player.pause();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("paused", events.get(1));

        player.start();
        // 2000 ms already played plus 8000 more reaches the 10000 ms duration, so completion
        // fires, and the surface is released before the completed callback.
        idle(8000);
        assertEquals(List.of("prepared", "paused", "surfaceReleased", "completed"), events);
        assertEquals(MoviePlayerImpl.PlaybackState.COMPLETE, player.state);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void mediaPlayerErrorsReachTheListenerAfterTheRetriedOne() {
        prepareWithSurface();
        player.start();
        idle(1000);
        MediaPlayer first = player.mediaPlayer;
        // the error that a recreated player may get past is retried with a new player from the same place
        shadowOf(first).invokeErrorListener(-38, 0);
        idle(0);
        assertEquals(MoviePlayerImpl.PlaybackState.PLAYING, player.state);
        assertNotSame(first, player.mediaPlayer);
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(List.of("prepared"), events);

        // This error is not retried and reaches the listener straight away, without idling the
        // looper.
        shadowOf(player.mediaPlayer).invokeErrorListener(1, -1004);
        assertEquals("error " + ErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, events.get(events.size() - 1));
    }

    @Test
    public void screenshotNeedsALaidOutSurface() {
        // Before the view has a surface and a size, the screenshot fails with an error code
        // instead of a value.
        assertFalse(holder.takeScreenshot().success);
        assertEquals(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, holder.takeScreenshot().error.code);
        prepareWithSurface();
        // Laying the texture view out at 160 by 90 makes the screenshot bitmap 160 pixels wide.
        holder.textureView.layout(0, 0, 160, 90);
        assertNotNull(holder.takeScreenshot().value);
        assertEquals(160, holder.takeScreenshot().value.getWidth());
    }
}
