/*
 * Drives BeaconManager with movie positions and real-value samples for one MOVIE ad, and checks
 * which triggers fire and what reaches a loopback server. The constructor builds the ad with
 * impression and viewable element beacons, a REAL total beacon plus a null element beacon, and two
 * succession tracking beacons. It routes sends through a BeaconDispatcher that runs on the
 * BackgroundTaskRunner's worker. sentEvents idles that worker's looper so queued sends reach the
 * server, then reduces each request to "event@position". fired reads a trigger's flag directly.
 */
package com.elvovia.ad.internal.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.BeaconSerializer;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.CacheInfo;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconKind;
import com.elvovia.ad.internal.ad.beacon.ElementBeacon;
import com.elvovia.ad.internal.ad.beacon.TrackingBeacon;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    /**
     * The REAL beacons need 1000 ms of samples equal to 1.0; TOTAL adds up every matching stretch,
     * SUCCESSION needs one unbroken run.
     */
    private static final Beacon REAL_TOTAL = new Beacon(BeaconKind.REAL, BeaconCondition.TOTAL, 1000, 1.0);
    private static final Beacon REAL_SUCCESSION = new Beacon(BeaconKind.REAL, BeaconCondition.SUCCESSION, 1000, 1.0);
    /**
     * Needs 3000 ms of unbroken movie playback, as traced in
     * successionNeedsOneUnbrokenRunWhileTotalsAddUp.
     */
    private static final Beacon PLAYED_3S = new Beacon(BeaconKind.MOVIE, BeaconCondition.SUCCESSION, 3000, 0);

    private final LoopbackServer server;
    /**
     * The runner's worker thread carries every dispatcher send, so tearDown quits it after each
     * test.
     */
    private final BackgroundTaskRunner runner = new BackgroundTaskRunner(new Clock(), new AdContext());
    private final BeaconManager manager;

    public BeaconManagerTest() throws Exception {
        server = new LoopbackServer().put("/beacon", "text/plain", "");
        Ad ad = new Ad(new CacheInfo("cc7"), CreativeType.MOVIE, 10000,
                new ElementBeacon(StandardBeacons.IMPRESSION), new ElementBeacon(StandardBeacons.VIEWABLE),
                List.of(new ElementBeacon(REAL_TOTAL), new ElementBeacon(null)),
                List.of(new TrackingBeacon(REAL_SUCCESSION), new TrackingBeacon(PLAYED_3S)),
                List.of(), new AdResource(server.url("/movie.mp4"), false), null, null);
        BeaconDispatcher dispatcher = new BeaconDispatcher(server.url("/beacon"), ad, runner,
                new BeaconSerializer(), new HttpClient(new ConnectionClient()));
        manager = new BeaconManager(ad, new AdContext(), dispatcher);
    }

    @After
    public void tearDown() {
        server.stop();
        runner.worker.thread.quit();
    }

    private boolean fired(Beacon beacon) {
        for (BeaconTrigger trigger : manager.triggers) {
            // Only a trigger whose callback class is exactly BeaconCallback is matched; other
            // triggers for the same beacon are passed over, and no match at all fails the
            // assertion.
            if (trigger.beacon.equals(beacon) && trigger.callback.getClass() == BeaconCallback.class) {
                return trigger.fired;
            }
        }
        throw new AssertionError("no trigger");
    }

    private List<String> sentEvents() {
        shadowOf(runner.worker.thread.getLooper()).idle();
        List<String> events = new ArrayList<>();
        for (LoopbackServer.Request request : server.requests) {
            String uri = request.uri;
            // For example, a request for "/beacon?ccid=cc7&ev=midpoint&pos=5000" becomes
            // "midpoint@5000": the text between "ev=" and "&pos", then the digits after "pos=".
            events.add(uri.substring(uri.indexOf("ev=") + 3, uri.indexOf("&pos")) + "@" + uri.replaceAll(".*pos=(\\d+).*", "$1"));
        }
        return events;
    }

    @Test
    public void movieQuartilesAndPositionBeaconsFireOnceAndReachTheServer() {
        // Each position is reported twice in a row, from 0 to 10000 in 500 ms steps, so a beacon
        // that fired again on a repeated position would raise the count of 8.
        for (long position = 0; position <= 10000; position += 500) {
            manager.onMoviePosition(position);
            manager.onMoviePosition(position);
        }
        manager.onMovieEnd(10000);
        List<String> events = sentEvents();
        assertTrue(events.contains("impression@0"));
        assertTrue(events.contains("viewable@2000"));
        assertTrue(events.contains("firstQuartile@2500"));
        assertTrue(events.contains("midpoint@5000"));
        assertTrue(events.contains("thirdQuartile@7500"));
        assertTrue(events.contains("beacon@3000"));
        // impression and viewable are also standard beacons of their own
        assertTrue(events.contains("beacon@0"));
        assertEquals(8, events.size());
        // The first request carries the ad's cache id from CacheInfo as the ccid query parameter.
        assertTrue(server.requests.get(0).uri.contains("ccid=cc7"));
        assertFalse(fired(StandardBeacons.MIDPOINT));
    }

    @Test
    public void successionNeedsOneUnbrokenRunWhileTotalsAddUp() {
        // Trace: 0 to 2500 gives a 2500 ms run, then resetSuccession starts a new run. 2600 to
        // 5000 adds 2400, short of 3000. 5000 to 5600 reaches exactly 3000, and the beacon fires.
        manager.onMoviePosition(0);
        manager.onMoviePosition(2500);
        manager.resetSuccession();
        manager.onMoviePosition(2600);
        manager.onMoviePosition(5000);
        assertFalse(fired(PLAYED_3S));
        manager.onMoviePosition(5600);
        assertTrue(fired(PLAYED_3S));

        // a backward seek adds nothing
        manager.onMoviePosition(1000);
        manager.onMoviePosition(10000);
        assertFalse(fired(StandardBeacons.MIDPOINT));
        manager.onMoviePosition(10500);
        assertTrue(fired(StandardBeacons.MIDPOINT));
        // Movie positions alone never satisfy a REAL trigger, which counts only onRealValue
        // samples.
        assertEquals(0, manager.triggers.stream().filter(t -> t.beacon.kind == BeaconKind.REAL && t.fired).count());
    }

    @Test
    public void realValueBeaconsCountOnlyMatchingSamples() {
        // Trace: 0 to 600 at 1.0 gives 600. The 2.0 sample at 700 breaks the run. 800 to 1300
        // gives 500, so the total of 1100 fires REAL_TOTAL, while no single run has reached 1000.
        manager.onRealValue(0, 1.0);
        manager.onRealValue(600, 1.0);
        manager.onRealValue(700, 2.0);
        manager.onRealValue(800, 1.0);
        manager.onRealValue(1300, 1.0);
        assertTrue(fired(REAL_TOTAL));
        assertFalse(fired(REAL_SUCCESSION));
        // a backward seek while samples match takes nothing from the run: 500 + 500 reach 1000
        manager.onRealValue(900, 1.0);
        manager.onRealValue(1400, 1.0);
        assertTrue(fired(REAL_SUCCESSION));
        assertFalse(fired(StandardBeacons.IMPRESSION));
    }
}
