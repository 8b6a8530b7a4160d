/*
 * Runs the app against a local Drone server through AppRule and checks the commands that cross the
 * connection. Each test starts the drone (card flag, video type, network mode) and launches the
 * app. Replies arrive asynchronously, so the test then waits on the drone's received log, the
 * app's connection state or the broadcast intents.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.tools.ClientManager;
import com.mitabex.drones.tools.IActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Scans every broadcast the application has sent so far in this test, not just the latest one.
     */
    private static boolean broadcast(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void connectedTheScreenAsksRecordStateTurnsWatermarkOffAndOpensStream() throws Exception {
        app.startDrone(true, 0, 0);
        app.startApp();
        assertTrue(broadcast(IActions.ACTION_CONNECT_DEVICE));
        app.awaitDrone("VIDEO_CTRL GET");
        app.awaitDrone("TIME_WATERMARK PUT status=0");
        // Video type 0 makes getStreamResolutionLevel return 1, so getRtsResolution gives 640 by
        // 480, and that is what the stream request must carry.
        assertEquals("OPEN_RT_STREAM PUT format=0 fps=30 h=480 w=640", app.awaitDrone("OPEN_RT_STREAM"));
        app.until(app.drone::isStreamOpen);
    }

    @Test
    public void withCardPhotoAndRecordGoToTheDrone() throws Exception {
        app.startDrone(true, 0, 0);
        app.startApp();
        // Waits until the record state the drone reports has reached the app (2 before recording)
        // before any tab is used.
        app.until(() -> MainApplication.getInstance().getDeviceSettingInfo().getRecordState() == 2);
        app.tap(R.string.tab_take_photo);
        app.awaitDrone("PHOTO_CTRL PUT");
        app.tap(R.string.tab_record_video);
        app.awaitDrone("VIDEO_CTRL PUT status=1");
        app.until(() -> MainApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1);
        // Back on the screen while the drone records: its timer shows.
        app.restart();
        View timer = app.activity.findViewById(R.id.device_video_time_tv);
        app.until(() -> timer.getVisibility() == View.VISIBLE);
        app.tap(R.string.tab_record_video);
        app.awaitDrone("VIDEO_CTRL PUT status=0");
        app.until(() -> !app.drone.isRecording());
    }

    @Test
    public void withoutCardPhotoSendsNothing() throws Exception {
        app.startDrone(false, 0, 0);
        app.startApp();
        app.tap(R.string.tab_take_photo);
        app.tap(R.string.tab_control_mode); // its CONTROL_MODE goes out after anything the photo sent
        app.awaitDrone("CONTROL_MODE PUT state=1");
        // CONTROL_MODE is already in the log, so a missing PHOTO_CTRL means none was sent, not
        // that one is still on its way.
        assertNull(app.find("PHOTO_CTRL"));
    }

    @Test
    public void droneGoneIsTold() throws Exception {
        app.startDrone(true, 0, 0);
        app.startApp();
        app.drone.stop();
        // Both the socket client and the application's flag must drop before the broadcast and the
        // toast are checked.
        app.until(() -> !ClientManager.getClient().isConnected() && !MainApplication.getInstance().isConnected());
        assertTrue(broadcast(IActions.ACTION_DEVICE_WIFI_DISCONNECT));
        assertEquals(app.activity.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notConnectedPhotoShowsTip() {
        app.startApp();
        app.until(() -> broadcast(IActions.ACTION_DEVICE_WIFI_DISCONNECT)); // nothing answers on 127.0.0.1
        // Clears the toast left by the failed connect, so the latest toast below can only come
        // from the photo tap.
        ShadowToast.reset();
        app.tap(R.string.tab_take_photo);
        assertEquals(app.activity.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(ClientManager.getClient().isConnected());
    }
}
