package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.libs.HorizontalListView;
import com.mitabex.drones.tools.PreferencesHelper;
import com.mitabex.drones.utils.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneMediaTest {
    private static final int FRAME = 854 * 480 * 3 / 2; // an NV12 frame at 480p, wifi id 5
    @Rule
    public AppRule app = new AppRule();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Robolectric's encoder hands its input on as output: the file holds the frames as encoded.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        app.startDrone(false, 0, 0);
        MainApplication.getInstance().setFakeResolutionNumber(5); // the wifi id the stream reports
    }

    private void start(boolean granted) throws Exception {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.startApp();
        app.until(app.drone::isStreamOpen);
        Thread.sleep(300); // a few frames come
        dir = new File(AppUtils.getAppStoragePath(app.activity, "record", false));
    }

    private File[] files(String end) {
        return dir.listFiles((d, name) -> name.endsWith(end));
    }

    private TextView timer() {
        return app.activity.findViewById(R.id.device_video_time_tv);
    }

    private void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds * 1000L + 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void photoTabSavesTheFrameAtTheFakeResolution() throws Exception {
        start(true);
        app.tap(R.string.tab_take_photo);
        app.until(() -> files(".jpg").length == 1);
        File photo = files(".jpg")[0];
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(854 + "x" + 480, size.outWidth + "x" + size.outHeight);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void recordTabRecordsTheFramesIntoAnMp4() throws Exception {
        start(true);
        app.tap(R.string.tab_record_video);
        idle(1);
        assertEquals("00:00:01", timer().getText().toString());
        idle(1);
        assertEquals("00:00:02", timer().getText().toString());
        HorizontalListView tabs = app.activity.findViewById(R.id.bar_device_top_list_view);
        int i = Arrays.asList(app.activity.getResources().getStringArray(R.array.device_top_list))
                .indexOf(app.activity.getString(R.string.tab_record_video));
        ImageView icon = (ImageView) tabs.getChildAt(i);
        assertEquals(R.mipmap.icon_record_video_yellow, shadowOf(icon.getDrawable()).getCreatedFromResId());

        app.tap(R.string.tab_take_photo);
        assertEquals(app.activity.getString(R.string.taking_video_error), ShadowToast.getTextOfLatestToast());
        app.until(() -> files(".mp4").length == 1 && files(".mp4")[0].length() >= 2 * FRAME);
        app.tap(R.string.tab_record_video);
        idle(0);
        assertEquals(View.GONE, timer().getVisibility());
        File video = files(".mp4")[0];
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()) && video.length() % FRAME == 0);
        try (FileInputStream in = new FileInputStream(video)) {
            assertEquals(85, in.read(), 4); // Y of the drone's background (30, 90, 160)
        }
        assertEquals(0, files(".jpg").length);
    }

    @Test
    public void remoteRecordingStopsAtTheDurationLimit() throws Exception {
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "record_duration", 2); // minutes
        start(true);
        app.drone.send("APP_VIDEO_CTRL 0"); // the drone's record button
        app.until(() -> files(".mp4").length == 1 && files(".mp4")[0].length() >= FRAME);
        idle(59);
        assertEquals("00:00:59", timer().getText().toString());
        idle(1); // 60 s before the limit, as the screen does
        assertEquals(View.GONE, timer().getVisibility());
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(files(".mp4")[0].getPath()));
    }

    @Test
    public void deniedPermissionSavesNothing() throws Exception {
        start(false);
        app.tap(R.string.tab_take_photo);
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(app.activity.getString(R.string.please_open_permission), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(0, files("").length);
    }
}
