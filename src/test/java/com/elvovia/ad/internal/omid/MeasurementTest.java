/*
 * Tests of OmidManager and MoatManager against the measurement SDK classes on the test classpath,
 * which record the calls made to them in fields such as events and startedWith. A LoopbackServer
 * serves the OMID JavaScript library and an empty tracking endpoint. An OmidManager takes a media
 * config, downloads the library into the ResourceCache through the AdEnvironment and activates the
 * SDK. createSession then returns a session, or null; when it returns null, it fires the ad's
 * verificationNotExecuted URL with [REASON] filled in, and the tests find that URL among the
 * server's requests. A custom class loader also runs OmidManager with the SDK classes missing.
 */
package com.elvovia.ad.internal.omid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.AdEnvironment;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.CacheInfo;
import com.elvovia.ad.internal.ad.beacon.ElementBeacon;
import com.elvovia.ad.internal.ad.third_party.OmidVerifications;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyInfo;
import com.elvovia.ad.internal.ad.third_party.TrackingEvent;
import com.elvovia.ad.internal.ad.third_party.TrackingEventType;
import com.elvovia.ad.internal.ad.third_party.VerificationResource;
import com.elvovia.ad.internal.beacon.StandardBeacons;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MoatMediaConfig;
import com.elvovia.ad.internal.media_config.OMSDKFeature;
import com.elvovia.ad.internal.media_config.ThirdPartyMediaFeature;
import com.elvovia.ad.internal.moat.MoatManager;
import com.elvovia.ad.internal.moat.MoatState;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Clock;
import com.iab.omid.library.linecorp1.Omid;
import com.iab.omid.library.linecorp1.adsession.AdSession;
import com.moat.analytics.mobile.fiv.MoatAnalytics;
import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private ResourceCache cache;
    private AdEnvironment environment;

    @Before
    public void setUp() throws Exception {
        // put returns the server, so the two routes chain; /verify.js and /movie.mp4 are not
        // served, and the tests never need their bodies.
        server = new LoopbackServer().put("/omid.js", "text/javascript", "var omid = 1;").put("/track", "text/plain", "");
        AdContext context = new AdContext();
        cache = new ResourceCache(new StorageManager(new FileStorage(new File(folder.getRoot(), "cache"), context)),
                new HandlerThreadPool("test", 1), new Clock(), context);
        cache.restore(1);
        environment = new AdEnvironment(new BackgroundTaskRunner(new Clock(), context), cache, new HttpClient(new ConnectionClient()), context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 10 ms for up to 500 tries, about 5 s of real time, then asserts, so a condition
     * that never holds fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private MediaConfig config(boolean omsdk, boolean moat) {
        return new MediaConfig("{}", List.of(), true, null,
                new ThirdPartyMediaFeature(new MoatMediaConfig(moat), new OMSDKFeature(omsdk, server.url("/omid.js"))),
                true, 0, 0, false, 0);
    }

    private Ad ad(OmidVerifications.ImpressionType impressionType) {
        // The tracking URL carries the [REASON] macro; the tests look for it filled in as r=2 or
        // r=3.
        VerificationResource resource = new VerificationResource(server.url("/verify.js"), "vendor", "p=1",
                List.of(new TrackingEvent(TrackingEventType.verificationNotExecuted, server.url("/track?r=[REASON]"))));
        AdResource movie = new AdResource(server.url("/movie.mp4"), false);
        return new Ad(new CacheInfo("cc"), CreativeType.MOVIE, 1000, new ElementBeacon(StandardBeacons.IMPRESSION),
                new ElementBeacon(StandardBeacons.VIEWABLE), null, null, List.of(movie), movie, null,
                new ThirdPartyInfo(new OmidVerifications(List.of(resource), null, impressionType)));
    }

    /**
     * Compares the whole request URI exactly, so a match on /track?r=2 proves the macro was
     * replaced by 2 and not left as it was.
     */
    private boolean tracked(String uri) {
        return server.requests.stream().anyMatch(r -> r.uri.equals(uri));
    }

    @Test
    public void mediaConfigDownloadsTheJsLibraryActivatesTheSdkAndSessionsFinish() throws Exception {
        OmidManager manager = new OmidManager(app, cache, environment, new AdContext());
        assertEquals(OmidState.INACTIVE, manager.getState());
        manager.onMediaConfig(config(true, false));
        // Runs the work posted to the main looper; the download itself finishes on another thread,
        // hence the await that follows.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> cache.getOmidJs(server.url("/omid.js")) != null);
        assertEquals("var omid = 1;", cache.getOmidJs(server.url("/omid.js")));
        assertEquals(OmidState.ACTIVE, manager.getState());
        assertTrue(Omid.isActive());

        OmidSession session = manager.createSession(ad(OmidVerifications.ImpressionType.VIEWABLE));
        assertNotNull(session.mediaEvents);
        session.finishSession();
        // finishSession reaches the SDK session, which records a single finish call.
        assertEquals(List.of("finish"), ((AdSession) session.adSession).events);

        // an impression type that the SDK has no counterpart for is not measured, and the trackers are told why
        assertNull(manager.createSession(ad(OmidVerifications.ImpressionType.LOADED)));
        await(() -> tracked("/track?r=2"));
    }

    @Test
    public void sessionsThatCannotStartFireVerificationNotExecuted() throws Exception {
        // the SDK is there but not yet activated: a load error
        OmidManager inactive = new OmidManager(app, cache, environment, new AdContext());
        // The feature is set directly instead of through onMediaConfig, so the library is never
        // downloaded and the SDK is never activated.
        inactive.mediaConfig = new OMSDKFeature(true, server.url("/omid.js"));
        assertNull(inactive.createSession(ad(OmidVerifications.ImpressionType.VIEWABLE)));
        await(() -> tracked("/track?r=3"));

        // without the SDK classes: not supported
        URL classes = new File("target/classes").toURI().toURL();
        // Refuses every OMID SDK class and defines this package's classes itself, while all other
        // classes come from the parent. MediaConfig and Ad are therefore the same classes the test
        // uses, which the reflective calls below need.
        ClassLoader noSdk = new URLClassLoader(new URL[] {classes}, OmidManager.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.iab.omid.")) throw new ClassNotFoundException(name);
                if (!name.startsWith("com.elvovia.ad.internal.omid.")) return super.loadClass(name, resolve);
                // Holding the loading lock and checking findLoadedClass defines each class only
                // once in this loader; defining a class twice throws a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        Class<?> managerClass = noSdk.loadClass(OmidManager.class.getName());
        // Reflection is needed because this OmidManager is a different class from the one the test
        // compiled against.
        Object manager = managerClass.getConstructors()[0].newInstance(app, cache, environment, new AdContext());
        // The state enum belongs to the copied classes, so it is compared by its name.
        assertEquals("NO_SDK", managerClass.getMethod("getState").invoke(manager).toString());
        managerClass.getMethod("applyMediaConfig", MediaConfig.class).invoke(manager, config(true, false));
        assertNull(managerClass.getMethod("createSession", Ad.class).invoke(manager, ad(OmidVerifications.ImpressionType.VIEWABLE)));
        await(() -> tracked("/track?r=2"));
    }

    @Test
    public void moatStartsForAnEnabledApplicationAndItsTrackerGetsTheVideoEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Initializing with an activity leaves the state at NO_MOAT_SDK; with the application and
        // Moat turned off it is EXISTS_BUT_DISABLED and MoatAnalytics is not started.
        MoatManager.initialize(activity, config(false, true));
        assertEquals(MoatState.NO_MOAT_SDK, MoatManager.state);
        MoatManager.initialize(app, config(false, false));
        assertEquals(MoatState.EXISTS_BUT_DISABLED, MoatManager.state);
        assertNull(MoatAnalytics.getInstance().startedWith);
        MoatManager.initialize(app, config(false, true));
        assertEquals(MoatState.EXISTS_AND_ENABLED, MoatManager.state);
        // With Moat turned on, MoatAnalytics is started with location services disabled.
        assertTrue(MoatAnalytics.getInstance().startedWith.disableLocationServices);

        MoatManager.MoatTracker tracker = MoatManager.MoatFactory.create().createTracker(new MoatManager.ReactiveVideoTracker("partner"));
        assertTrue(tracker.trackVideoAd(Map.of("level1", "ad"), 1, new View(app)));
        // Each event is recorded as its type, its position and its volume; VOLUME_FULL shows up as
        // 1.0 and a null volume as null.
        tracker.dispatchEvent(new MoatManager.AdEvent(MoatManager.AdEventType.AD_EVT_START, 0, MoatManager.AdEvent.VOLUME_FULL));
        tracker.dispatchEvent(new MoatManager.AdEvent(MoatManager.AdEventType.AD_EVT_MID_POINT, 5000, null));
        tracker.stopTracking();
        assertEquals(List.of("track {level1=ad} 1", "AD_EVT_START 0 1.0", "AD_EVT_MID_POINT 5000 null", "stop"),
                ((ReactiveVideoTracker) tracker.tracker).events);
    }
}
