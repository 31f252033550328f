/*
 * Checks that VideoSurfaceView measures itself to cover the given measure specs while keeping the
 * video's aspect ratio. It also checks that start, pause and mute are passed on to the MediaPlayer
 * it is given. ShadowMediaPlayer is given a 10000 ms media entry for the URI, so the player can
 * prepare without fetching anything.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceViewTest {

    @Test
    public void coversTheGivenSizeAndPlaysAndPausesItsPlayer() throws Exception {
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication());
        view.setVideoSize(1280, 720);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // For 1280x720 in 1080x1920, fitting the width would make the height 1080*720/1280 = 607
        // and leave gaps, so the height is used: 1920*1280/720 = 3413.3, truncated to 3413.
        assertEquals(3413, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());
        view.setVideoSize(720, 1280);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // For 720x1280 in 1080x1000, fitting the width gives a height of 1080*1280/720 = 1920,
        // which already covers 1000, so the view is 1080x1920.
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());

        Uri uri = Uri.parse("http://127.0.0.1/movie.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(RuntimeEnvironment.getApplication(), uri);
        player.prepare();
        view.setMediaPlayer(player);
        view.startPlayback();
        assertTrue(player.isPlaying());
        view.pausePlayback();
        assertFalse(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // The view's volume field is set directly; muting sets the player's volume to 0, and
        // unmuting restores this stored 0.5.
        view.volume = 0.5f;
        view.setMuted(true);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        view.setMuted(false);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
    }
}
