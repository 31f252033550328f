/*
 * Robolectric tests that play real MP4 files from the test resources through
 * PartialCacheMoviePlayer. The player reads a cache entry, whole or only its head, and feeds
 * shadow MediaCodec decoders that copy each input buffer to the output. Audio goes to a
 * ShadowAudioTrack, and a listener on it counts the bytes written. A local LoopbackServer serves
 * the movie URL to the MovieCacheManager download, which lets the stall test supply the rest of a
 * partly cached movie. A MovieAdController subclass records the player's callbacks in events, and
 * play advances the main looper in 20 ms steps until a test's condition holds.
 */
package com.elvovia.ad.internal.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.MovieAdController;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdConfig;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.CacheInfo;
import com.elvovia.ad.internal.ad.MovieConfig;
import com.elvovia.ad.internal.ad.beacon.ElementBeacon;
import com.elvovia.ad.internal.beacon.StandardBeacons;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.SdkContext;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.http.movcache.MovieCacheManager;
import com.elvovia.ad.internal.movie.partialcache.MediaState;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheReaderImpl;
import com.elvovia.ad.internal.movie.partialcache.ReaderState;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.view.AdVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import stubs.server.LoopbackServer;

/**
 * The movies are 1 s of 64x36 H.264 (baseline, 10 fps) with and without 16 kHz mono AAC, their
 * index first, made once with Debian's ffmpeg:
 * ffmpeg -f lavfi -i testsrc=size=64x36:rate=10 -f lavfi -i sine=frequency=440:sample_rate=16000 -t 1
 * -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 5 -bf 0 -c:a aac -b:a 24k -ac 1
 * -map_metadata -1 -fflags +bitexact -flags:v +bitexact -flags:a +bitexact -movflags +faststart movie.mp4
 * (video-only.mp4: the same video with -an).
 */
@RunWith(RobolectricTestRunner.class)
public class PartialCacheMoviePlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, so callbacks can append from any thread while play reads the list on the
     * test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Sums the bytes written to any audio track, so a test can tell whether sound reached the sink
     * at all.
     */
    private final AtomicInteger audioBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener =
            (track, data, format) -> audioBytes.addAndGet(data.length);
    private LoopbackServer server;
    private ResourceCache cache;
    private MovieCacheManager manager;
    private Ad ad;

    @Before
    public void setUp() throws Exception {
        // passthrough codecs whose buffers take a whole sample
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // The audio listener is registered statically on ShadowAudioTrack, so tearDown must remove
        // it or later tests would keep adding to this counter.
        ShadowAudioTrack.addAudioDataListener(audioListener);
        // the playback clock's animator ticks only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        // The server starts with nothing at /movie.mp4; only the stall test puts the movie there,
        // part way through the test.
        server = new LoopbackServer();
        com.elvovia.ad.AdContext reporter = new com.elvovia.ad.AdContext();
        cache = new ResourceCache(new StorageManager(new FileStorage(new File(folder.getRoot(), "cache"), reporter)),
                new HandlerThreadPool("test", 1), new Clock(), reporter);
        cache.restore(1);
        manager = new MovieCacheManager(cache, new ConnectionClient());
        AdResource movie = new AdResource(server.url("/movie.mp4"), false);
        // The movie resource is both the ad's only resource and its movie URL, so cached() and the
        // download work on the same cache entry.
        ad = new Ad(new CacheInfo("cc"), CreativeType.MOVIE, 1000, new ElementBeacon(StandardBeacons.IMPRESSION),
                new ElementBeacon(StandardBeacons.VIEWABLE), null, null, List.of(movie), movie, null, null);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        server.stop();
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = PartialCacheMoviePlayerTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** Caches the bytes as the movie's entry, whole or only its head. */
    private CacheStore cached(byte[] bytes, boolean whole) {
        // The entry is keyed by the ad's movie URL, so the player and the download manager find
        // the same file.
        CacheStore entry = cache.getEntry(ad.movieUrl);
        cache.storage.fileStorage.saveData(entry.getResourceKey(), bytes);
        // Only a whole movie is marked complete; a partial entry is left incomplete, so the player
        // has to wait for the download to bring the remaining bytes.
        if (whole) {
            entry.setComplete();
        }
        return entry;
    }

    private PartialCacheMoviePlayer player(CacheStore entry) {
        MovieTextureHolder holder = new MovieTextureHolder(app, Looper.getMainLooper(), new com.elvovia.ad.AdContext());
        // The surface is handed over before the player is built, at the movie's own 64 by 36 size,
        // so preparation does not wait for one.
        holder.onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
        // Each override calls super first and only then records the event, so the controller's own
        // handling runs as it does in the app.
        MovieAdController controller = new MovieAdController(new AdContext(ad)) {
            @Override
            public void onPlayerPrepared(MoviePlayer player) {
                super.onPlayerPrepared(player);
                events.add("prepared");
            }

            @Override
            public void onPlayerCompleted(MoviePlayer player) {
                super.onPlayerCompleted(player);
                events.add("completed");
            }

            @Override
            public void onPlayerError(MoviePlayer player, AdError error) {
                super.onPlayerError(player, error);
                events.add("error " + error.code);
            }

            @Override
            public void onPlayerStall(MoviePlayer player) {
                super.onPlayerStall(player);
                events.add("stall");
            }

            @Override
            public void onPlayerRecovered(MoviePlayer player) {
                super.onPlayerRecovered(player);
                events.add("recovered");
            }
        };
        SdkContext sdkContext = new SdkContext(new AdConfig(new MovieConfig(300)));
        return new PartialCacheMoviePlayer(controller, entry, sdkContext, manager,
                new AdVideoView(app, holder.textureView), holder, Looper.getMainLooper(), new com.elvovia.ad.AdContext());
    }

    /** Plays the main looper's clock (the codecs and the animator run on it) until the condition holds. */
    private void play(BooleanSupplier condition) throws InterruptedException {
        // At most 400 steps of 20 ms give 8 s of simulated time; the 2 ms real sleep between steps
        // gives work on other threads a chance to run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        // The event list is the failure message, so a timeout shows which callbacks did arrive.
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void wholeMovieShowsItsFirstFrameAndPlaysToTheEndThroughBothDecodersAndTheSink() throws Exception {
        PartialCacheMoviePlayer player = player(cached(resource("movie.mp4"), true));
        player.prepare();
        play(() -> events.contains("prepared"));
        // Preparation leaves the player paused on its first frame, and no audio has been written
        // to the sink yet.
        assertEquals(PartialCacheMoviePlayer.PlayerState.PAUSE, player.state);
        assertEquals(0, audioBytes.get());

        player.start();
        play(() -> events.contains("completed"));
        assertEquals(List.of("prepared", "completed"), events);
        // The reader's next sample indexes equal the number of sample sizes in each track, which
        // means every video and every audio sample was read.
        ReaderState read = ((PartialCacheReaderImpl) player.partialCacheReader).readerState;
        assertEquals(read.video.sizes.length, read.nextVideo);
        assertEquals(read.audio.sizes.length, read.nextAudio);
        assertTrue(audioBytes.get() > 0);
        // positionUs is in microseconds, so 800_000 is 0.8 s into the one-second movie.
        assertTrue(player.mediaState.positionUs >= 800_000);
        // the movie lasts about a second
        assertTrue(player.getCurrentPositionSeconds() <= 1);
    }

    @Test
    public void playbackStallsAtTheCachedEndAndRecoversWhenTheDownloadBringsTheRest() throws Exception {
        byte[] movie = resource("movie.mp4");
        // Only the first 4000 bytes are cached and the entry stays incomplete, so playback runs
        // out of data and stalls.
        PartialCacheMoviePlayer player = player(cached(Arrays.copyOf(movie, 4000), false));
        player.prepare();
        play(() -> events.contains("prepared"));
        player.start();
        play(() -> events.contains("stall"));
        assertEquals(PartialCacheMoviePlayer.PlayerState.STALL, player.state);

        // the movie server had no movie until now; the download's next retry gets the rest
        server.put("/movie.mp4", "video/mp4", movie);
        play(() -> events.contains("completed"));
        assertEquals(List.of("prepared", "stall", "recovered", "completed"), events);
        // The last request asks for the byte range starting at 4000, the first byte not yet
        // cached, through to the end.
        assertEquals("bytes=4000-", server.requests.get(server.requests.size() - 1).range);
        // Once the download has fetched the rest, the cache entry is marked complete.
        assertTrue(cache.getEntry(ad.movieUrl).isComplete());
    }

    @Test
    public void movieWithoutSoundPlaysOnVideoAlone() throws Exception {
        // The movie has no audio track, so playback has to end on the video track alone.
        PartialCacheMoviePlayer player = player(cached(resource("video-only.mp4"), true));
        player.prepare();
        play(() -> events.contains("prepared"));
        player.start();
        play(() -> events.contains("completed"));
        // With no audio track, nothing is ever written to the audio sink.
        assertEquals(0, audioBytes.get());
    }

    @Test
    public void damagedMovieReachesTheListenerAsAnError() throws Exception {
        // A 64-byte buffer that holds a declared size of 4, the type ftyp and then zeros, which
        // the reader rejects as damaged.
        byte[] damaged = ByteBuffer.allocate(64).putInt(4).put("ftyp".getBytes()).array();
        PartialCacheMoviePlayer player = player(cached(damaged, true));
        player.prepare();
        // The test waits for the first event of any kind and then checks that it was the only one,
        // with no prepared callback before the error.
        play(() -> !events.isEmpty());
        assertEquals(List.of("error " + ErrorCode.PARTIAL_CACHE_READER_DAMAGED_MOVIE), events);
        assertEquals(PartialCacheMoviePlayer.PlayerState.ERROR, player.state);
    }

    @Test
    public void mutingTurnsTheAudioOffAndUnmutingBackOn() throws Exception {
        PartialCacheMoviePlayer player = player(cached(resource("movie.mp4"), true));
        player.prepare();
        play(() -> events.contains("prepared"));
        player.start();
        // The test waits for PLAYING before muting, so the mute acts on running audio; each later
        // step waits for the media state the previous call should bring about.
        play(() -> player.state == PartialCacheMoviePlayer.PlayerState.PLAYING);
        player.setMuted(true);
        play(() -> player.mediaState.state == MediaState.State.PLAYING_DISABLED);
        player.setMuted(false);
        play(() -> player.mediaState.state == MediaState.State.PLAYING_ENABLED);
    }
}
