/*
 * Tests the StreamClient singleton against the drone AppRule starts. setUp attaches a listener
 * that collects frames and wifi-id messages and then starts the server, and tearDown releases the
 * client. The tests check the first frame's JPEG start bytes, a single UDP answer, how a wifi id
 * sets the fake resolution type on the open screen and in preferences, that ids above 40 change
 * nothing, and that a stop followed by a restart brings frames back.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.interfaces.OnStreamListener;
import com.mitabex.drones.libs.MjpegView;
import com.mitabex.drones.tools.IActions;
import com.mitabex.drones.tools.PreferencesHelper;
import com.mitabex.drones.utils.StreamClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamClientTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Copy-on-write lists, because the listener can add to them from other threads while the test
     * thread reads them.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final StreamClient client = StreamClient.getInstance();

    @Before
    public void setUp() {
        client.setOnStreamListener(new OnStreamListener() {
            @Override
            public void onVideo(byte[] data) {
                frames.add(data);
            }

            @Override
            public void onReceiver(int message) {
                messages.add(message);
            }
        });
        client.startServer();
    }

    @After
    public void tearDown() {
        client.release();
    }

    private void startDrone(int wifiId) throws Exception {
        // The drone sends its wifi id over UDP to port 9000; the stop test passes -1.
        app.startDrone(true, 0, 0).startUdp(9000, wifiId);
    }

    private List<String> answers() {
        List<String> udp = new ArrayList<>();
        // A copy is walked, so the received list may grow in the meantime.
        for (String s : new ArrayList<>(app.drone.received())) if (s.startsWith("UDP")) udp.add(s);
        return udp;
    }

    private static int fakeType() {
        return PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).getInt("fake_resolution_type", 0);
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found.
     */
    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    @Test
    public void framesAndMessagesReachTheListenerAndTheFirstFrameIsAnsweredOnce() throws Exception {
        startDrone(25);
        app.until(() -> frames.size() >= 3 && messages.contains(25));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, frames.get(0)[0]);
        assertEquals((byte) 0xD8, frames.get(0)[1]);
        // Three or more frames arrived, yet only one UDP answer, "UDP 64", was sent.
        assertEquals("[UDP 64]", answers().toString());
    }

    @Test
    public void wifiIdSetsTheFakeResolutionOfTheOpenScreen() throws Exception {
        app.startDrone(true, 0, 0);
        app.startApp();
        app.drone.startUdp(9000, 12); // the id comes while the screen is open
        DeviceVideoFragment screen = (DeviceVideoFragment) app.activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container);
        MjpegView video = app.activity.findViewById(R.id.device_video_view);
        app.until(() -> messages.contains(12));
        app.until(() -> {
            try {
                // Wifi id 12 must give fake resolution type 4 in both the fragment and the video
                // view.
                return field(screen, "fakeResolutionType") == 4 && field(video, "fakeResolutionType") == 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(4, fakeType());
        assertEquals(12, MainApplication.getInstance().getFakeResolutionNumber());
    }

    @Test
    public void idAbove40ChangesNothing() throws Exception {
        // The type set beforehand must survive id 41; the fake resolution number stays 0, and no
        // ACTION_SET_FAKE_RESOLUTION broadcast is sent.
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "fake_resolution_type", 3);
        startDrone(41);
        app.until(() -> messages.contains(41));
        assertEquals(3, fakeType());
        assertEquals(0, MainApplication.getInstance().getFakeResolutionNumber());
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(IActions.ACTION_SET_FAKE_RESOLUTION.equals(i.getAction()));
        }
    }

    @Test
    public void stopEndsTheFramesAndANewStartWorks() throws Exception {
        startDrone(-1);
        app.until(() -> !frames.isEmpty());
        client.stopServer();
        int got = frames.size();
        Thread.sleep(400); // four frames of the drone
        // No frame may arrive in the 400 ms after stopServer.
        assertEquals(got, frames.size());
        client.startServer();
        // answers() counts every UDP line since the drone started, so a count of 2 means the
        // restarted client answered a first frame again.
        app.until(() -> frames.size() > got && answers().size() == 2); // a new start answers again
    }
}
