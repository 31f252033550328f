/*
 * Exercises the downloaders that fill a file-backed ResourceCache from a loopback server.
 * AuxiliaryResourceDownloadManager fetches an ad's extra resources; MovieCacheManager fetches
 * movies, covering preload limits, resumption by Range, shared downloads and retries. Each check
 * builds ads with the ad helper and posts work onto the manager's own handler. Downloads run on
 * real threads, so await polls for the end state, while retry delays are stepped through
 * Robolectric on the manager's looper. Helpers read back cache entries, stored bytes and the Range
 * header of each request for a path.
 */
package com.elvovia.ad.internal.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdConfig;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.CacheInfo;
import com.elvovia.ad.internal.ad.PreloadConfig;
import com.elvovia.ad.internal.ad.beacon.ElementBeacon;
import com.elvovia.ad.internal.beacon.StandardBeacons;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.context.SdkContext;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.auxcache.AdEnqueueTask;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceDownloadManager;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.http.movcache.DownloadCallback;
import com.elvovia.ad.internal.http.movcache.MovieCacheManager;
import com.elvovia.ad.internal.http.movcache.MovieListener;
import com.elvovia.ad.internal.http.movcache.PreloadAdsTask;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Each check gets a fresh directory, so no cached file carries over between checks.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LoopbackServer server;
    private ResourceCache cache;
    /** The managers hold ads weakly; the test keeps them alive. */
    private final List<Ad> ads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        FileStorage storage = new FileStorage(new File(folder.getRoot(), "cache"), new com.elvovia.ad.AdContext());
        // The cache is restored before any entry is read, and all entries are looked up by the
        // AdResource built from a server URL.
        cache = new ResourceCache(new StorageManager(storage), new HandlerThreadPool("test", 2), new Clock(), new com.elvovia.ad.AdContext());
        cache.restore(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Content depends on index and seed, for example seed 1 gives 1, 8, 15, ..., so files of
        // different length or seed differ and truncated data would not match.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    private Ad ad(String movie, PreloadConfig preload, String... images) {
        AdResource main = new AdResource(server.url(movie), false);
        List<AdResource> resources = new ArrayList<>(List.of(main));
        for (String image : images) resources.add(new AdResource(server.url(image), false));
        // The movie resource is both first in the resource list and the separate main-resource
        // argument; the images follow it in the list.
        Ad ad = new Ad(new CacheInfo("cc"), CreativeType.MOVIE, 1000, new ElementBeacon(StandardBeacons.IMPRESSION),
                new ElementBeacon(StandardBeacons.VIEWABLE), null, null, resources, main, preload, null);
        ads.add(ad);
        return ad;
    }

    private CacheStore entry(String path) {
        return cache.getEntry(new AdResource(server.url(path), false));
    }

    private byte[] cached(String path) {
        return cache.storage.fileStorage.loadData(entry(path).getResourceKey()).value.data;
    }

    private List<String> requested(String path) {
        // String.valueOf turns a request without a Range header into "null", which the movie
        // checks compare against.
        return server.requests.stream().filter(r -> r.uri.equals(path)).map(r -> String.valueOf(r.range)).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about 5 s), then asserts once more, so a timeout
        // fails with the condition still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void auxiliaryResourcesLandCompleteAtMostThreeAtOnceAndAFailureIsRetriedAfterItsBackOff() throws Exception {
        // Only img1 to img4 are served at first, so the download of img5 fails.
        for (int i = 1; i <= 4; i++) server.put("/img" + i + ".png", "image/png", bytes(100 * i, i));
        Ad ad = ad("/movie.mp4", null, "/img1.png", "/img2.png", "/img3.png", "/img4.png", "/img5.png");
        AuxiliaryResourceDownloadManager manager = new AuxiliaryResourceDownloadManager(new SdkContext(new AdConfig(null)), cache, new ConnectionClient());
        AtomicInteger started = new AtomicInteger();
        manager.handler.post(() -> {
            new AdEnqueueTask(manager, List.of(ad)).run();
            // Read on the manager's handler right after enqueueing, before any download can
            // finish, so 3 shows how many of the five resources start together.
            started.set(manager.downloaders.size());
        });
        // Waits until every download has ended and the failed img5 task is parked in the queue's
        // waiting tasks.
        await(() -> entry("/img4.png").isComplete() && manager.downloaders.isEmpty() && !manager.defaultQueue.waitingTasks.isEmpty());
        assertEquals(3, started.get());
        for (int i = 1; i <= 4; i++) assertArrayEquals(bytes(100 * i, i), cached("/img" + i + ".png"));
        assertFalse(entry("/img5.png").isComplete());
        // The auxiliary manager sends no request for the movie, though it is the first resource in
        // the list.
        assertEquals(List.of(), requested("/movie.mp4"));

        server.put("/img5.png", "image/png", bytes(50, 5));
        // img5 is now served, yet 29 s on the manager's looper brings no new request; 1 s more
        // reaches the 30 s back-off, and the retry completes.
        shadowOf(manager.thread.getLooper()).idleFor(Duration.ofMillis(29_000));
        assertEquals(1, requested("/img5.png").size());
        shadowOf(manager.thread.getLooper()).idleFor(Duration.ofMillis(1_000));
        await(() -> entry("/img5.png").isComplete());
        assertArrayEquals(bytes(50, 5), cached("/img5.png"));
    }

    /** A player-like listener that wants the whole movie. */
    static class WholeMovieListener implements MovieListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public void onDownloadComplete() { events.add("complete"); }
        public void onDownloadStart(int next, boolean done, DownloadCallback callback, boolean blocked) { events.add("start " + next); }
        public void onData(byte[] data, int offset, int length, int at) { events.add("data " + at + "+" + length); }
        public boolean canServe(int next) { return true; }
        public void onStop() { events.add("stop"); }
        public boolean isPreloadable() { return true; }
        public boolean isActive() { return true; }
        public DownloadPriority getPriority() { return DownloadPriority.PLAYING; }
    }

    @Test
    public void movieIsPreloadedToTheThresholdThenResumedByRangeWhenAListenerNeedsMore() throws Exception {
        byte[] movie = bytes(3000, 1);
        server.put("/movie.mp4", "video/mp4", movie);
        Ad ad = ad("/movie.mp4", new PreloadConfig(1000));
        MovieCacheManager manager = new MovieCacheManager(cache, new ConnectionClient());
        manager.onMediaConfig(new MediaConfig("{}", List.of(), true, null, null, true, 0, 0, false, 1000));
        manager.handler.post(new PreloadAdsTask(manager, List.of(ad)));
        // Waits until no download is running and exactly 1000 bytes are cached.
        await(() -> manager.startedDownloads.isEmpty() && entry("/movie.mp4").getCachedSize().value == 1000);
        // Preloading asked only for the first 1000 of 3000 bytes, as one range request, and the
        // entry stays incomplete.
        assertEquals(List.of("bytes=0-999"), requested("/movie.mp4"));
        assertFalse(entry("/movie.mp4").isComplete());

        WholeMovieListener listener = new WholeMovieListener();
        manager.handler.post(() -> {
            // refresh runs only when addDownload's result value is true; it runs on the manager's
            // handler like the other work here.
            if (manager.addDownload(ad.movieUrl, entry("/movie.mp4"), listener).value) MovieCacheManager.refresh(manager);
        });
        await(() -> entry("/movie.mp4").isComplete());
        // The resumed request starts at byte 1000, the first one not cached, and the listener is
        // told to start there; the joined file must equal the whole movie.
        assertEquals(List.of("bytes=0-999", "bytes=1000-"), requested("/movie.mp4"));
        assertArrayEquals(movie, cached("/movie.mp4"));
        assertEquals("start 1000", listener.events.get(0));
        assertEquals("complete", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void adsSharingAMovieShareOneDownloadAndFinishedDownloadsMakeRoomForTheNext() throws Exception {
        for (int i = 1; i <= 3; i++) server.put("/m" + i + ".mp4", "video/mp4", bytes(2000 + i, i));
        // Two ads share /m1.mp4, and there is no preload config. Each movie must be fetched by
        // exactly one request with no Range, and all three must complete.
        List<Ad> batch = List.of(ad("/m1.mp4", null), ad("/m1.mp4", null), ad("/m2.mp4", null), ad("/m3.mp4", null));
        MovieCacheManager manager = new MovieCacheManager(cache, new ConnectionClient());
        manager.handler.post(new PreloadAdsTask(manager, batch));
        await(() -> entry("/m1.mp4").isComplete() && entry("/m2.mp4").isComplete() && entry("/m3.mp4").isComplete());
        for (int i = 1; i <= 3; i++) {
            assertEquals(List.of("null"), requested("/m" + i + ".mp4"));
            assertArrayEquals(bytes(2000 + i, i), cached("/m" + i + ".mp4"));
        }
    }

    @Test
    public void failedMovieDownloadIsRetriedAfterItsDelay() throws Exception {
        Ad ad = ad("/late.mp4", null);
        MovieCacheManager manager = new MovieCacheManager(cache, new ConnectionClient());
        manager.handler.post(new PreloadAdsTask(manager, List.of(ad)));
        // /late.mp4 is not served yet, so the single request fails and nothing stays started.
        await(() -> requested("/late.mp4").size() == 1 && manager.startedDownloads.isEmpty());
        server.put("/late.mp4", "video/mp4", bytes(500, 3));
        // 14 s brings no new request; 1 s more reaches the 15 s delay, and the retry downloads the
        // file now served.
        shadowOf(manager.handlerThread.getLooper()).idleFor(Duration.ofMillis(14_000));
        assertEquals(1, requested("/late.mp4").size());
        shadowOf(manager.handlerThread.getLooper()).idleFor(Duration.ofMillis(1_000));
        await(() -> entry("/late.mp4").isComplete());
        assertArrayEquals(bytes(500, 3), cached("/late.mp4"));
    }
}
