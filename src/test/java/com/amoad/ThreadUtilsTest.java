/*
 * Checks that ThreadUtils.runOnUiThread, called from a background thread, posts the task to the
 * main looper instead of running it on the caller. It also checks that a call made on the main
 * thread runs the task before returning. The main looper runs the posted task only when the test
 * idles it, so the pending state can be seen in between.
 */
package com.amoad;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void runOnUiThreadFromBackgroundRunsOnMainLooper() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread background = new Thread(() -> ThreadUtils.runOnUiThread(context, () -> ranOn.set(Thread.currentThread())));
        background.start();
        background.join();
        // The background thread has finished, yet the task has not run, because it waits as a
        // message on the main looper.
        assertTrue(ranOn.get() == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());

        // The test body itself runs on the main looper's thread, so here the task runs at once and
        // clears ranOn before the call returns.
        ThreadUtils.runOnUiThread(context, () -> ranOn.set(null));
        assertTrue(ranOn.get() == null);
    }
}
