/*
 * Serves the three button icons from a loopback server, points BitmapImageView.imageServer at it,
 * and checks that SoundButton and ReplayButton show the served bitmaps and that sound clicks
 * toggle and notify. Icons load asynchronously, so each test polls the main looper until a
 * drawable appears.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class IconButtonsTest {
    private static final String ICONS = "https://i.ads.example/creatives/shared/movie/";
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        for (String name : new String[] {"sound_on.png", "sound_off.png", "replay.png"}) {
            try (InputStream in = getClass().getResourceAsStream(name)) {
                // Each icon is stored under the same path that ICONS ends with, so the buttons'
                // fetches are answered by this server.
                server.put("/creatives/shared/movie/" + name, "image/png", in.readAllBytes());
            }
        }
        BitmapImageView.imageServer = server.url("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper and sleeps 10 ms per round, for at most 500 rounds, then asserts
        // the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void soundButtonShowsTheServedIconsAndAClickTogglesAndNotifiesOnce() throws Exception {
        SoundButton button = new SoundButton(app);
        await(() -> shown(button) != null);
        // getBitmap with the full icon URL returns the bitmap held for it, so assertSame proves
        // that the button shows exactly the served image.
        Bitmap off = BitmapImageView.getBitmap(ICONS + "sound_off.png");
        Bitmap on = BitmapImageView.getBitmap(ICONS + "sound_on.png");
        assertNotNull(on);
        assertNotSame(on, off);
        // A new SoundButton starts with sound off.
        assertSame(off, shown(button));

        List<Boolean> told = new ArrayList<>();
        button.listener = soundOn -> {
            told.add(soundOn);
            // a listener that sets the sound again is not told a second time
            button.setSoundOn(soundOn);
        };
        button.performClick();
        // The first click turns sound on and notifies once, even though the listener sets the same
        // state again.
        assertEquals(List.of(true), told);
        assertTrue(button.soundOn);
        assertSame(on, shown(button));
        button.performClick();
        // The second click turns sound off and notifies false.
        assertEquals(List.of(true, false), told);
        assertSame(off, shown(button));
    }

    @Test
    public void replayButtonShowsTheServedIcon() throws Exception {
        ReplayButton button = new ReplayButton(app);
        await(() -> shown(button) != null);
        assertSame(BitmapImageView.getBitmap(ICONS + "replay.png"), shown(button));
    }
}
