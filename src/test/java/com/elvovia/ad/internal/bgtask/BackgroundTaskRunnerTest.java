/*
 * Checks BackgroundTaskRunner's queue order and retry schedule, using a fake clock and Robolectric
 * control of the runner's worker looper. Each check enqueues tasks on taskQueue, calls runNext
 * once, then idles or advances the looper. advance moves the FakeClock and the looper's time by
 * the same amount, so a delayed retry runs at the moment the clock says it is due. FailingTask
 * appends each run and the final callback outcome to a shared list, so exact sequences can be
 * compared.
 */
package com.elvovia.ad.internal.bgtask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.TaskCallback;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.BeaconSerializer;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.beacon.AdBeacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.util.Clock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskRunnerTest {

    static class FakeClock extends Clock {
        /**
         * Only advance changes this value, so the runner reads a time that moves in step with the
         * looper.
         */
        long nowMs = 1_000_000L;

        @Override
        public long now() {
            return nowMs;
        }
    }

    /** A task that fails (or throws) and counts its runs and outcomes. */
    static class FailingTask extends BgTask {
        final List<String> events;
        final boolean throwing;

        FailingTask(List<String> events, boolean throwing) {
            // The callback records the outcome in the same list as the runs, so its position shows
            // when the runner gave up.
            super(TaskType.AdRequest, new TaskCallback() {
                @Override
                public void onSuccess() {
                    events.add("success");
                }

                @Override
                public void onFailure() {
                    events.add("failure");
                }
            });
            this.events = events;
            this.throwing = throwing;
        }

        @Override
        public boolean execute() throws Exception {
            events.add("run");
            if (throwing) {
                throw new IllegalStateException("broken");
            }
            // Returning false reports failure without an exception, which the runner retries on
            // its schedule; the throwing variant is covered by taskThatThrowsGivesUpAtOnce.
            return false;
        }
    }

    private final LoopbackServer server = newServer();
    private final FakeClock clock = new FakeClock();
    private final BackgroundTaskRunner runner = new BackgroundTaskRunner(clock, new AdContext());
    private final HttpClient httpClient = new HttpClient(new ConnectionClient());

    private static LoopbackServer newServer() {
        try {
            return new LoopbackServer().put("/vast", "text/plain", "").put("/beacon", "text/plain", "")
                    .put("/error", "text/plain", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        server.stop();
        runner.worker.thread.quit();
    }

    private void idle() {
        shadowOf(runner.worker.thread.getLooper()).idle();
    }

    private void advance(long ms) {
        clock.nowMs += ms;
        // The looper decides when a delayed message runs, and the clock decides what time the
        // runner reads then; moving only one would put them out of step.
        shadowOf(runner.worker.thread.getLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void runsQueuedBeaconTasksInTypeOrder() throws Exception {
        ErrorBeacon error = new ErrorBeacon(new ErrorBeacon.Endpoint(server.url("/error")),
                new AdError(ErrorCode.HTTP_URL_CONNECTION_READ, "lost"), "cc1");
        runner.taskQueue.enqueue(new ErrorBeaconTask(error, new BeaconSerializer(), httpClient, new AdContext()));
        runner.taskQueue.enqueue(new VastBeaconTask(server.url("/vast"), httpClient));
        runner.taskQueue.enqueue(new AdBeaconTask(new AdBeacon(server.url("/beacon"), "cc1", "impression", 0, null),
                new BeaconSerializer(), httpClient));
        // A single runNext followed by idle sends all three requests, so the runner keeps taking
        // tasks until the queue is empty.
        runner.runNext();
        idle();

        assertEquals(3, server.requests.size());
        // The tasks were enqueued as error, VAST, ad beacon, but the requests arrive as VAST, ad
        // beacon, error, so the queue orders by task type rather than by insertion.
        assertEquals("/vast", server.requests.get(0).uri);
        // The ad beacon goes out as a GET with ccid, ev and pos query parameters in that order.
        assertEquals("/beacon?ccid=cc1&ev=impression&pos=0", server.requests.get(1).uri);
        LoopbackServer.Request posted = server.requests.get(2);
        assertEquals("POST", posted.method);
        assertEquals("/error", posted.uri);
        // The error beacon is POSTed as JSON whose code field carries the ErrorCode value and
        // whose ccid field carries the cache id.
        JSONObject json = new JSONObject(posted.body);
        assertEquals(ErrorCode.HTTP_URL_CONNECTION_READ.value, json.getInt("code"));
        assertEquals("cc1", json.getString("ccid"));
    }

    @Test
    public void retriesAfterOneTwoAndFourMinutesThenGivesUp() {
        List<String> events = new ArrayList<>();
        runner.taskQueue.enqueue(new FailingTask(events, false));
        runner.runNext();
        idle();
        assertEquals(List.of("run"), events);
        // Trace: first run at 0. At 59 999 ms there is no rerun, and at 60 s the second run
        // happens. 120 s later, at 3 min, comes the third. 4 min after that, at 7 min, comes the
        // fourth, which reports failure. A further hour brings no more runs.
        advance(59_999);
        assertEquals(1, events.size());
        advance(1);
        assertEquals(2, events.size());
        advance(120_000);
        assertEquals(3, events.size());
        advance(239_999);
        assertEquals(3, events.size());
        advance(1);
        assertEquals(List.of("run", "run", "run", "run", "failure"), events);
        advance(3_600_000);
        assertEquals(5, events.size());
    }

    @Test
    public void taskThatThrowsGivesUpAtOnce() {
        List<String> events = new ArrayList<>();
        runner.taskQueue.enqueue(new FailingTask(events, true));
        runner.runNext();
        idle();
        // The exception ends the task with failure at once, and a minute later, when a retry would
        // otherwise be due, nothing has run again.
        advance(60_000);
        assertEquals(List.of("run", "failure"), events);
    }
}
