/*
 * Checks the live picture the app draws from the local Drone's stream by rendering views into
 * bitmaps. isFrame compares the middle pixel with the stream's plain colour, and textUp tells
 * which half holds the white frame number. Together they check both the picture and its
 * orientation without decoding video. stream() reads the fragment's stream field to see when it
 * has closed.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.libs.media.IjkVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    @Rule
    public AppRule app = new AppRule();

    private static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The stand-in's plain colour (30, 90, 160) at the middle. */
    private static boolean isFrame(View v) {
        // A hidden or not yet laid-out view has nothing to sample.
        if (!v.isShown() || v.getWidth() == 0) return false;
        int c = shot(v).getPixel(v.getWidth() / 2, v.getHeight() / 2);
        // The per-channel distances are summed and must stay under 40, so a near match counts.
        return Math.abs(Color.red(c) - 30) + Math.abs(Color.green(c) - 90) + Math.abs(Color.blue(c) - 160) < 40;
    }

    /** White (frame number) pixels in the top half less those in the bottom half. */
    private static int textUp(View v) {
        Bitmap b = shot(v);
        int n = 0;
        // Samples every second pixel in both directions; red above 200 picks out the white digits
        // from a background whose red is 30.
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (Color.red(b.getPixel(x, y)) > 200) n += y < b.getHeight() / 2 ? 1 : -1;
        return n;
    }

    private View startMjpeg() throws Exception {
        // No card and video type 0 select the MJPEG stream.
        app.startDrone(false, 0, 0);
        app.startApp();
        View v = app.activity.findViewById(R.id.device_video_view);
        app.until(() -> isFrame(v));
        return v;
    }

    @Test
    public void mjpegShowsGrowingFramesClosedOnPauseReopenedOnResumeAndDrop() throws Exception {
        View v = startMjpeg();
        Bitmap first = shot(v);
        app.until(() -> !shot(v).sameAs(first)); // the frame number moved on
        app.controller.pause();
        app.awaitDrone("CLOSE_RT_STREAM");
        // The log is cleared so that the next await finds a new OPEN_RT_STREAM, not the earlier
        // one.
        app.drone.received().clear();
        app.controller.resume();
        app.awaitDrone("OPEN_RT_STREAM");
        app.until(app.drone::isStreamOpen);
        app.drone.received().clear();
        // A dropped stream is reopened without any lifecycle change.
        app.drone.dropStream();
        app.awaitDrone("OPEN_RT_STREAM");
        Bitmap before = shot(v);
        app.until(() -> !shot(v).sameAs(before));

        app.drone.resetStream();
        app.until(() -> stream() == null); // the error closed it; the reopen waits 1 s
        // Pausing inside that 1 s delay shows whether a paused screen still reopens the stream.
        app.controller.pause();
        app.drone.received().clear();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the reopen and a turn of its 2 s loop
        // No OPEN_RT_STREAM arrives even after four seconds, so the paused screen keeps the stream
        // shut until resume.
        assertNull(app.drone.await("OPEN_RT_STREAM", 500));
        app.controller.resume();
        app.awaitDrone("OPEN_RT_STREAM");
    }

    /** The screen's stream, null once closed. */
    private Object stream() {
        try {
            Field f = DeviceVideoFragment.class.getDeclaredField("mRealtimeStream");
            f.setAccessible(true);
            // mRealtimeStream is private, so it is read by reflection from the fragment in
            // main_container.
            return f.get(app.activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void h264ShowsThePlayerWhichGetsPrepared() throws Exception {
        app.startDrone(false, 1, 0);
        app.startApp();
        View loading = app.activity.findViewById(R.id.rts_loading);
        app.until(() -> loading.getVisibility() == View.GONE); // onPrepared
        // Video type 1 switches to the player layout, and the player counts as prepared once the
        // loading view is gone.
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.video_view_layout).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.video_view_layout2).getVisibility());
        assertTrue(((IjkVideoView) app.activity.findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void splitScreenShowsTheSameFrameTwiceUntilTurnedBack() throws Exception {
        View v = startMjpeg();
        app.tap(R.string.tab_down_menu);
        app.activity.findViewById(R.id.down_menu_btn_splitscreen).performClick();
        View v2 = app.activity.findViewById(R.id.device_video_view2);
        // Equal widths and identical bitmaps mean the second view shows the very frame the first
        // one does.
        app.until(() -> isFrame(v2) && v.getWidth() == v2.getWidth() && shot(v).sameAs(shot(v2)));
        app.tap(R.string.tab_turn_back);
        assertEquals(View.GONE, v2.getVisibility());
    }

    @Test
    public void turnIsSentShownUpsideDownAndKeptAfterRestart() throws Exception {
        View v = startMjpeg();
        // Upright, the frame number's white pixels sit mostly in the top half.
        assertTrue(textUp(v) > 0);
        app.tap(R.string.tab_down_menu);
        app.activity.findViewById(R.id.down_menu_btn_turn_screen).performClick();
        app.awaitDrone("RT_PIC_POSITION_CTL PUT state=1");
        // The turn flips the drawn picture locally as well as telling the drone.
        assertTrue(textUp(v) < 0);

        app.drone.received().clear();
        View restarted = app.restart().findViewById(R.id.device_video_view);
        // The restarted screen sends the turn again on its own, so the setting was kept.
        app.awaitDrone("RT_PIC_POSITION_CTL PUT state=1");
        app.until(() -> isFrame(restarted));
        assertTrue(textUp(restarted) < 0);
    }
}
