/*
 * Drives the app against the drone that AppRule starts and checks what the photo and record tabs
 * write to the app's record folder. It covers a JPEG at the fake resolution, MP4 files that hold
 * the encoder's input frames, the automatic stop at the duration limit, nothing saved when storage
 * permission is refused, and, for the H.264 stream, the decoder-failure toast and then the decoded
 * picture. Robolectric's MediaCodec shadows take the place of the platform codecs. Files and
 * media-scanner entries do not appear at once, so each test polls for them with app.until instead
 * of asserting straight away.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.libs.HorizontalListView;
import com.mitabex.drones.tools.PreferencesHelper;
import com.mitabex.drones.utils.AppUtils;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneMediaTest {
    /**
     * Full-size Y plane plus half as much chroma: 409920 + 204960 = 614880 bytes. This is used as
     * both encoder buffer sizes and as the unit in which MP4 lengths are checked.
     */
    private static final int FRAME = 854 * 480 * 3 / 2; // an NV12 frame at 480p, wifi id 5
    /**
     * jcodec pictures are allocated at this size, the test decoder emits W*H*3/2 bytes per frame,
     * and the JPEG pixel probe is placed by it.
     */
    private static final int W = 1280, H = 720; // the H.264 stream's size
    @Rule
    public AppRule app = new AppRule();
    /**
     * The record folder, set by start() once the activity exists; files() filters its contents.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Robolectric's encoder hands its input on as output: the file holds the frames as encoded.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        MainApplication.getInstance().setFakeResolutionNumber(5); // the wifi id the stream reports
    }

    /**
     * videoType 1 is the stream the h264 tests use. The grant, when asked for, is made before
     * startApp(), so the app finds it already in place; without it, the app's own permission
     * request is left for the test to answer.
     */
    private void start(int videoType, boolean granted) throws Exception {
        app.startDrone(false, videoType, 0);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.startApp();
        app.until(app.drone::isStreamOpen);
        Thread.sleep(300); // a few frames come
        // Resolved only after startApp(), because the path is taken from the activity.
        dir = new File(AppUtils.getAppStoragePath(app.activity, "record", false));
    }

    private File[] files(String end) {
        // An empty suffix matches every file, as deniedPermissionSavesNothing relies on; listFiles
        // gives null while the folder does not exist.
        return dir.listFiles((d, name) -> name.endsWith(end));
    }

    private TextView timer() {
        return app.activity.findViewById(R.id.device_video_time_tv);
    }

    /** The seconds, the tab's 100 ms, and room for a frame: a frame drawn meanwhile holds what is posted until the next. */
    private void idle(int seconds) {
        // For example, idle(59) moves the looper clock 59200 ms, and idle(0) moves it 200 ms,
        // which is just enough to run work already posted.
        ShadowLooper.idleMainLooper(seconds * 1000L + 200, TimeUnit.MILLISECONDS);
    }

    /** The first picture (SPS, PPS, key frame) of Annex B H.264, decoded with jcodec. */
    private static Picture decode(ByteBuffer h264) {
        // Only the first three NAL units are passed on, so a longer buffer such as a whole file is
        // fine. The target is a W×H YUV420J picture, and jcodec stores its samples as signed
        // bytes, value minus 128.
        return new H264Decoder().decodeFrameFromNals(H264Utils.splitFrame(h264).subList(0, 3),
                Picture.create(W, H, ColorSpace.YUV420J).getData());
    }

    @Test
    public void photoTabSavesTheFrameAtTheFakeResolution() throws Exception {
        start(0, true);
        app.tap(R.string.tab_take_photo);
        // The exact path must also reach the media scanner before the bytes are read.
        app.until(() -> files(".jpg").length == 1);
        File photo = files(".jpg")[0];
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded: the check is on the saved size, 854×480, the size FRAME is
        // built from.
        size.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // Compared as "WxH" strings so that a failure shows both numbers at once.
        assertEquals(854 + "x" + 480, size.outWidth + "x" + size.outHeight);
        // Exactly one tone has been played for the single photo.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void recordTabRecordsTheFramesIntoAnMp4() throws Exception {
        start(0, true);
        app.tap(R.string.tab_record_video);
        // Each idle(1) moves the clock 1.2 s, so the timer steps one second per call: 00:00:01,
        // then 00:00:02.
        idle(1);
        assertEquals("00:00:01", timer().getText().toString());
        idle(1);
        assertEquals("00:00:02", timer().getText().toString());
        // The record tab's icon is identified by the resource it was created from, looked up at
        // the tab's index in the title array.
        HorizontalListView tabs = app.activity.findViewById(R.id.bar_device_top_list_view);
        int i = Arrays.asList(app.activity.getResources().getStringArray(R.array.device_top_list))
                .indexOf(app.activity.getString(R.string.tab_record_video));
        ImageView icon = (ImageView) tabs.getChildAt(i);
        assertEquals(R.mipmap.icon_record_video_yellow, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A photo taken while recording is refused with this toast, and no JPEG may appear, as the
        // last assertion checks.
        app.tap(R.string.tab_take_photo);
        assertEquals(app.activity.getString(R.string.taking_video_error), ShadowToast.getTextOfLatestToast());
        // At least two frames' worth, 2 × 614880 = 1229760 bytes, must be written before recording
        // is stopped.
        app.until(() -> files(".mp4").length == 1 && files(".mp4")[0].length() >= 2 * FRAME);
        app.tap(R.string.tab_record_video);
        // Runs the posted work that hides the timer after the second tap stops recording.
        idle(0);
        assertEquals(View.GONE, timer().getVisibility());
        File video = files(".mp4")[0];
        // Waiting for a length that is a whole multiple of FRAME keeps the read below from landing
        // inside a partly written frame.
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()) && video.length() % FRAME == 0);
        // The first byte is the first Y sample of the first frame. BT.601 studio-range luma for
        // that colour is 16 + (65.738·30 + 129.057·90 + 25.064·160)/256 ≈ 84.7, and the delta of 4
        // covers rounding.
        try (FileInputStream in = new FileInputStream(video)) {
            assertEquals(85, in.read(), 4); // Y of the drone's background (30, 90, 160)
        }
        assertEquals(0, files(".jpg").length);
    }

    @Test
    public void remoteRecordingStopsAtTheDurationLimit() throws Exception {
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "record_duration", 2); // minutes
        start(0, true);
        app.drone.send("APP_VIDEO_CTRL 0"); // the drone's record button
        // A recording started from the drone's side still writes a file on the phone; one frame's
        // worth of bytes shows that frames are flowing into it.
        app.until(() -> files(".mp4").length == 1 && files(".mp4")[0].length() >= FRAME);
        // After 59.2 s the timer still reads 00:00:59. The next idle(1) reaches 60 s, which is 2
        // min minus 60 s, where recording stops and the timer hides.
        idle(59);
        assertEquals("00:00:59", timer().getText().toString());
        idle(1); // 60 s before the limit, as the screen does
        assertEquals(View.GONE, timer().getVisibility());
        // The stopped file must reach the media scanner, just as when recording is stopped from
        // the tab.
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(files(".mp4")[0].getPath()));
    }

    @Test
    public void deniedPermissionSavesNothing() throws Exception {
        start(0, false);
        app.tap(R.string.tab_take_photo);
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The last permission request is answered by hand with -1,
        // PackageManager.PERMISSION_DENIED, as its single result.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(app.activity.getString(R.string.please_open_permission), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        app.tap(R.string.tab_take_photo); // a request answered once is not routed again: ask anew
        idle(0);
        request = shadowOf(app.activity).getLastRequestedPermission();
        // An empty results array must be treated like a refusal and give the same toast.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]); // interrupted
        assertEquals(app.activity.getString(R.string.please_open_permission), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        // 300 ms later the record folder holds no file of any kind.
        assertEquals(0, files("").length);
    }

    @Test
    public void h264PhotoTabTellsTheDecoderFailedThenSavesTheDronesPicture() throws Exception {
        start(1, true);
        app.tap(R.string.tab_take_photo); // Robolectric's own decoder takes 512 bytes a frame: it fails
        // With this decoder the failure is visible only as the toast; no JPEG is written.
        app.until(() -> app.activity.getString(R.string.failure_photo).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, files(".jpg").length);

        // The platform's decoder: jcodec's pictures as NV12, the layout of the flexible YUV 4:2:0 asked for.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, W * H * 3 / 2, (in, out) -> {
            Picture p = decode(in.order(ByteOrder.BIG_ENDIAN));
            // jcodec samples are signed, so adding 128 gives the 0–255 bytes NV12 holds. The full
            // Y plane comes first: W×H = 921600 bytes.
            for (int i = 0; i < W * H; i++) out.put((byte) (p.getPlaneData(0)[i] + 128));
            // Then U and V interleaved, one byte of each per 2×2 block: 230400 pairs, 460800
            // bytes, for W×H×3/2 = 1382400 bytes in all, the output size set above.
            for (int i = 0; i < W * H / 4; i++) out.put((byte) (p.getPlaneData(1)[i] + 128)).put((byte) (p.getPlaneData(2)[i] + 128));
        }));
        app.tap(R.string.tab_take_photo);
        app.until(() -> files(".jpg").length == 1);
        File photo = files(".jpg")[0];
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // The probe at (640, 540) requires the saved picture to keep the stream's full 1280×720
        // size.
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int c = picture.getPixel(W / 2, H * 3 / 4); // below the frame number
        // Each channel may be off by up to 12 after the YUV and JPEG round trips.
        assertEquals(30, Color.red(c), 12);
        assertEquals(90, Color.green(c), 12);
        assertEquals(160, Color.blue(c), 12);
    }

    @Test
    public void h264RecordTabKeepsTheDronesFramesInAnMp4() throws Exception {
        start(1, true);
        app.tap(R.string.tab_record_video);
        // Stopping waits until the file has bytes and the timer is on screen.
        app.until(() -> files(".mp4").length == 1 && files(".mp4")[0].length() > 0 && timer().isShown());
        app.tap(R.string.tab_record_video);
        idle(0);
        assertEquals(View.GONE, timer().getVisibility());
        File video = files(".mp4")[0];
        app.until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        // decode() splits on start codes, so the file's first three NAL units must be SPS, PPS and
        // a key frame.
        Picture first = decode(ByteBuffer.wrap(Files.readAllBytes(video.toPath())));
        // Index W×H×3/4 = 691200 is column 0 of row 540, three quarters down the Y plane; adding
        // 128 undoes jcodec's signed samples, and 85 is the studio-range luma of the background.
        assertEquals(85, first.getPlaneData(0)[W * H * 3 / 4] + 128, 4); // Y of the drone's background (30, 90, 160)
    }
}
