/*
 * Wraps an ArrayAdapter of ten strings in a NativeAdapter for slot sid1, which a loopback server
 * answers with one JSON ad. The checks cover where ad rows fall, what an ad row shows and does on
 * click, how wrapped data changes reach observers, and a failed load and a late load.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.tjkapp.adfurikunsdk.moviereward.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final LoopbackServer server = newServer();

    /**
     * Each event is recorded as the slot id followed by the result or "clicked", which are the
     * strings the waits below look for.
     */
    private final AMoAdNativeListener listener = new AMoAdNativeListener() {
        public void onReceived(String sid, String tag, View view, Result result) { events.add(sid + " " + result); }
        public void onClicked(String sid, String tag, View view) { events.add(sid + " clicked"); }
    };

    private static LoopbackServer newServer() {
        try {
            return new LoopbackServer().put("/native/sid1", "application/json; charset=UTF-8",
                    "{\"title\":\"Served title\",\"description\":\"Served text\",\"link\":\"http://127.0.0.1/landing\"}");
        } catch (Exception e) {
            // The server is built in a field initialiser, so a checked exception from it is
            // rethrown unchecked.
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failure message is the events list, so a timeout shows which events did arrive.
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void adRowsAtTheSlotsSettingsShowTheServedAdAndFollowTheWrappedAdapter() throws Exception {
        AdRegistry.adServerUrl = server.url("/native/");
        // With settings 2 and 4, the first ad row is at position 2 and another follows every
        // fourth position.
        AdRegistry.getInstance(app).setAdSettings("sid1", 2, 4);
        // The server has no response for missing, so its load fails.
        AdRegistry.getInstance(app).setAdSettings("missing", 0, 0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) items.add("item" + i);
        ArrayAdapter<String> wrapped = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, items);
        NativeAdapter adapter = new NativeAdapter(app, "sid1", "tag", wrapped, R.layout.amoad_native_row, listener, null);

        // 13 = ten items plus ad rows at 2, 6 and 10.
        assertEquals(13, adapter.getCount());
        for (int position : new int[] {2, 6, 10}) {
            assertNull(adapter.getItem(position));
            // Ad rows take the last view type, after the wrapped adapter's types.
            assertEquals(adapter.getViewTypeCount() - 1, adapter.getItemViewType(position));
        }
        assertEquals("item1", adapter.getItem(1));
        assertEquals("item2", adapter.getItem(3));
        assertEquals("item7", adapter.getItem(9));
        // Position 12 maps to item9 because the three ad rows before it are skipped.
        assertEquals("item9", adapter.getItem(12));

        FrameLayout parent = new FrameLayout(app);
        View row = adapter.getView(6, null, parent);
        // getView starts the load and returns the row, which is filled once the answer is handled
        // on the main looper.
        await(() -> events.contains("sid1 Success"));
        assertEquals("Served title", ((TextView) row.findViewWithTag("title")).getText().toString());
        assertEquals("Served text", ((TextView) row.findViewWithTag("description")).getText().toString());
        // the ad has no pictures: a reused row shows none of an earlier ad's
        ImageView icon = row.findViewWithTag("icon");
        icon.setImageDrawable(new ColorDrawable(Color.RED));
        adapter.getView(6, row, parent);
        assertNull(icon.getDrawable());
        // the loaded ad stays in its slot
        View again = adapter.getView(6, null, parent);
        assertEquals("Served title", ((TextView) again.findViewWithTag("title")).getText().toString());
        // A single request shows that the second row was filled from the stored ad, not from a new
        // fetch.
        assertEquals(1, server.requests.size());
        again.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/landing", opened.getDataString());
        assertTrue(events.contains("sid1 clicked"));

        // a data change in the wrapped adapter resyncs the slots
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        wrapped.add("item10");
        wrapped.add("item11");
        // Each add fires one change, and the adapter passes it on.
        assertEquals(2, changes[0]);
        // 16 = twelve items plus ad rows at 2, 6, 10 and 14.
        assertEquals(16, adapter.getCount());
        assertNull(adapter.getItem(14));
        // a second observer hears the changes too, and its leaving does not cut off the first
        DataSetObserver second = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0] += 10;
            }
        };
        adapter.registerDataSetObserver(second);
        wrapped.add("item12");
        adapter.unregisterDataSetObserver(second);
        wrapped.add("item13");
        // The total is 2 from earlier, plus 11 for item12 heard by both observers, plus 1 for
        // item13 heard by the first only, which gives 14.
        assertEquals(14, changes[0]);

        // a slot whose ad fails to load tells the listener so
        NativeAdapter failing = new NativeAdapter(app, "missing", "tag", wrapped, R.layout.amoad_native_row, listener, null);
        failing.getView(0, null, parent);
        await(() -> events.contains("missing Failure"));

        // an ad that arrives after the wrapped adapter lost its rows finds its slot gone
        adapter.getView(14, null, parent);
        wrapped.clear();
        // clear() empties the wrapped adapter before the second sid1 load answers, so the Success
        // arrives with no rows left and the count falls to 0.
        await(() -> Collections.frequency(events, "sid1 Success") == 2);
        assertEquals(0, adapter.getCount());
    }
}
