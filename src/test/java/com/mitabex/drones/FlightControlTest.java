/*
 * Checks the FLYING_CTRL packets the app streams to a local Drone while control mode is on. Input
 * comes from touching the rockers, clicking trim buttons, sending accelerometer events and drawing
 * a track. Each test starts in control mode with power reset to 4. last() runs app time and then a
 * marker command, so the newest FLYING_CTRL logged before the marker reflects the input just
 * given. Fields are read by position: 1 and 2 move with the right rocker, 3 is the throttle, 4
 * moves with the horizontal trim and the left rocker, and 5 with take-off.
 */
package com.mitabex.drones;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.utils.FlyCommandUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlightControlTest {
    @Rule
    public AppRule app = new AppRule();
    private int marks;

    @Before
    public void controlModeOn() throws Exception {
        DeviceVideoFragment.currPower = 4; // static: a test may leave it changed
        app.startDrone(true, 0, 0);
        app.startApp();
        app.tap(R.string.tab_control_mode);
        last(100);
    }

    private String[] flying() {
        return new ArrayList<>(app.drone.received()).stream().filter(s -> s.startsWith("FLYING")).toArray(String[]::new);
    }

    /** Runs ms of app time; the last FLYING_CTRL's bytes, all sent so far having arrived. */
    private int[] last(int ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
        // The marker goes out through the same send path as the flight packets, so once the drone
        // logs it every earlier packet has arrived; the counter makes each marker unique.
        FlyCommandUtils.tryToSendFlyCommand("MARK" + ++marks, "0");
        // The trailing space stops MARK1 from matching MARK10.
        assertTrue(app.drone.await("MARK" + marks + " ", 5000) != null);
        String[] got = flying(), p = got[got.length - 1].split(" ");
        int[] b = new int[8];
        // Fields 2 to 9 of the line are the eight values, each with a six-character prefix before
        // its number.
        for (int i = 0; i < 8; i++) b[i] = Integer.parseInt(p[i + 2].substring(6));
        return b;
    }

    private void click(int id) {
        app.activity.findViewById(id).performClick();
    }

    private void touch(int id, int action, float fx, float fy) {
        View v = app.activity.findViewById(id);
        // fx and fy are fractions of the view's size, so (1, .5) is the middle of the right edge.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fx * v.getWidth(), fy * v.getHeight(), 0));
    }

    @Test
    public void sentTwentyTimesASecondAtRestUntilControlModeOff() throws Exception {
        int n = flying().length;
        // 1000 ms at one packet every 50 ms gives the 20 new packets counted below.
        assertArrayEquals(new int[]{102, 128, 128, 0, 128, 0, 128, 153}, last(1000));
        assertEquals(20, flying().length - n);
        app.tap(R.string.tab_control_mode);
        app.awaitDrone("CONTROL_MODE PUT state=0");
        n = flying().length;
        last(500);
        assertEquals(n, flying().length);
    }

    @Test
    public void sticksAndTrimsWithDeadZoneAndClamps() throws Exception {
        int right = R.id.view_control_device_right_rocker, left = R.id.view_control_device_left_rocker;
        touch(right, ACTION_DOWN, 1, .5f);
        // Full right on the right rocker moves field 1 from 128 to 168 at power 4, and letting go
        // brings it back to 128.
        assertEquals(168, last(50)[1]);
        touch(right, ACTION_UP, 1, .5f);
        assertEquals(128, last(50)[1]);
        touch(left, ACTION_DOWN, .5f, 0);
        touch(left, ACTION_UP, .5f, 0);
        assertEquals(255, last(50)[3]); // the throttle stays up
        // Each click adds 4 at this power: three clicks make 140, which the dead zone still sends
        // as 128, and the fourth makes 144.
        for (int i = 0; i < 3; i++) click(R.id.view_control_device_horizontal_add);
        assertEquals(128, last(50)[4]); // 140: in the dead zone
        click(R.id.view_control_device_horizontal_add);
        assertEquals(144, last(50)[4]);
        touch(left, ACTION_DOWN, 1, .5f);
        // Full deflection of the left rocker saturates field 4 at 255, even with the trim added.
        assertEquals(255, last(50)[4]);
        app.tap(R.string.tab_power);
        app.tap(R.string.tab_power); // speed 14: trims weigh 4
        click(R.id.view_control_device_vertical_add);
        click(R.id.view_control_device_horizontal_left);
        touch(right, ACTION_DOWN, 0, .5f);
        int[] b = last(50);
        // At speed 14, full left on the right rocker plus the trims would go below the range, so
        // field 1 is clamped to 1; field 2 shows only the vertical trim, at 124.
        assertEquals(1, b[1]);
        assertEquals(124, b[2]);
    }

    @Test
    public void fixedHeightCentresThrottleTakeOffAndIsKeptAfterRestart() throws Exception {
        app.tap(R.string.tab_fixed_height);
        // Fixed height holds the throttle at its centre, 128, where it was 0 before.
        assertEquals(128, last(50)[3]);
        click(R.id.view_control_device_take_off);
        assertEquals(1, last(50)[5]);
        // Take-off reads 1 on the next packet and is back to 0 a second later.
        assertEquals(0, last(1000)[5]);
        app.restart();
        app.tap(R.string.tab_control_mode);
        // After the restart, control mode comes back with fixed height still on, so the throttle
        // is 128 again.
        assertEquals(128, last(100)[3]);
    }

    @Test
    public void tiltAndDrawnTrackSteerRightStick() throws Exception {
        app.tap(R.string.tab_gravity_sensor);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE));
        // Gravity of (-4, 0, 9) leaves field 1 centred and raises field 2 to 160.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{-4, 0, 9}).build());
        int[] b = last(50);
        assertEquals(128, b[1]);
        assertEquals(160, b[2]); // screen top lowered: forward
        app.tap(R.string.tab_gravity_sensor);
        assertEquals(128, last(50)[2]);

        ShadowChoreographer.setPaused(true); // frames at their time: the flight takes its time
        int pad = R.id.view_control_device_track_view;
        click(R.id.view_control_device_track);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        touch(pad, ACTION_DOWN, .5f, .5f);
        touch(pad, ACTION_MOVE, 1, .5f);
        touch(pad, ACTION_MOVE, 1, 0);
        touch(pad, ACTION_UP, 1, 0);
        String seen = "";
        for (int i = 0; i < 20; i++) {
            b = last(50);
            seen += b[1] + "," + b[2] + " ";
        }
        // The drawn path goes right, then up. Over twenty packets, a second of app time, the
        // values should pass through 168,128 and 168,168 and end centred.
        assertTrue(seen, seen.contains("168,128") && seen.contains("168,168") && seen.endsWith(" 128,128 "));

        app.tap(R.string.tab_gravity_sensor);
        app.controller.pause().stop(); // left with the sensor on: it stops until the screen is back
        assertTrue(sensors.getListeners().isEmpty());
        app.controller.start().resume();
        assertEquals(1, sensors.getListeners().size());
    }
}
