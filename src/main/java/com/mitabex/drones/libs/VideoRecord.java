package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.fragment.DeviceVideoFragment;
import com.mitabex.drones.interfaces.OnRecordStateListener;
import com.mitabex.drones.models.VideoModel;
import com.mitabex.drones.tools.PreferencesHelper;
import com.mitabex.drones.utils.AppUtils;
import com.mitabex.drones.utils.Dbug;
import com.mitabex.drones.utils.GPSUtils;
import com.mitabex.drones.utils.WifiIdUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the live stream on the phone into an .mp4 file in the app's "record" folder. MJPEG
 * frames (format 0, handed on by MjpegView) are scaled to the fake resolution, turned when set,
 * and encoded with the platform's H.264 encoder; H.264 frames (format 1) go into the file as they
 * come, from the first one with SPS and PPS. The work runs on one background thread, and the
 * listener hears on the main thread.
 */
public class VideoRecord {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int MAX_PENDING = 3; // MJPEG frames waiting to be encoded; more are dropped
    private static final int PREPARED = 0, COMPLETION = 1, STOP = 2, ERROR = 3;
    private final String tag = getClass().getSimpleName();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger pending = new AtomicInteger();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private VideoModel videoModel;
    private DeviceVideoFragment fragment;
    private int fakeResolutionType;
    private volatile boolean isRotate, isFailed;
    private OnRecordStateListener listener;
    private ExecutorService worker;
    private String path;
    private long startNs;
    // Used on the worker thread only.
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private int track = -1;
    private boolean isWritten;
    private Bitmap frame;
    private Canvas canvas;
    private int[] argb;
    private byte[] yuv;

    public void setVideoModel(VideoModel model) {
        videoModel = model;
    }

    /**
     * The view hands its MJPEG frames on from now on, until its setSetResolution(false).
     */
    public void setMp4Record(MjpegView view, boolean isMp4, int fakeResolutionType, DeviceVideoFragment fragment) {
        this.fakeResolutionType = fakeResolutionType;
        this.fragment = fragment;
        if (view != null) view.setVideoRecord(this);
    }

    /**
     * Opens a time-stamped file; onPrepared follows, or onError. The turn starts as the screen's.
     */
    public synchronized void prepare(OnRecordStateListener l) {
        listener = l;
        Context context = MainApplication.getInstance();
        isRotate = PreferencesHelper.getSharedPreferences(context).getBoolean("has_turn_screen", false);
        path = AppUtils.getAppStoragePath(context, "record", false) + File.separator + "VID_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            fail(e);
            return;
        }
        startNs = System.nanoTime();
        worker = Executors.newSingleThreadExecutor();
        report(PREPARED, null);
    }

    /**
     * Queues a frame (0 JPEG, 1 H.264) with the time it came; false when it is not taken.
     */
    public synchronized boolean write(final int format, final byte[] data) {
        if (worker == null || worker.isShutdown() || isFailed) return false;
        if (format == 0 && pending.get() >= MAX_PENDING) return false;
        final long timeUs = (System.nanoTime() - startNs) / 1000;
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFailed) return;
                    if (format == 0) encode(data, timeUs);
                    else mux(data, timeUs);
                } catch (IOException | RuntimeException e) {
                    fail(e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
        return true;
    }

    /**
     * Finishes the file: onStop at once, onCompletion(path) once it is written (no file without
     * frames). Later calls do nothing.
     */
    public synchronized void close() {
        if (worker == null || worker.isShutdown()) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        worker.shutdown();
        report(STOP, null);
    }

    public String getCurrentFilePath() {
        return path;
    }

    /**
     * The longest recording in minutes, -1 for no limit.
     */
    public int getDuration() {
        return videoModel.getDuration();
    }

    /**
     * Turns the MJPEG frames to come by 180 degrees; H.264 keeps the turn it started with.
     */
    public void setRotate(boolean rotate) {
        isRotate = rotate;
    }

    private void encode(byte[] jpeg, long timeUs) throws IOException {
        Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (src == null) return;
        if (encoder == null) startEncoder(src.getWidth(), src.getHeight());
        int w = frame.getWidth(), h = frame.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale((float) w / src.getWidth(), (float) h / src.getHeight());
        if (isRotate) matrix.postRotate(180, w / 2f, h / 2f);
        canvas.drawBitmap(src, matrix, paint);
        src.recycle();
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        toNv12(w, h);
        int index = encoder.dequeueInputBuffer(10000);
        if (index < 0) return; // the encoder is behind: the frame is dropped
        ByteBuffer in = encoder.getInputBuffer(index);
        in.clear();
        in.put(yuv);
        encoder.queueInputBuffer(index, 0, yuv.length, timeUs, 0);
        drain(false);
    }

    private void startEncoder(int width, int height) throws IOException {
        int[] size = WifiIdUtils.getFakeSize(fakeResolutionType, width, height);
        int w = size[0] & ~1, h = size[1] & ~1; // NV12 needs even sizes
        MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (GPSUtils.isSoftEncode(w)) {
            encoder = MediaCodec.createByCodecName(Build.VERSION.SDK_INT >= 29 ? "c2.android.avc.encoder" : "OMX.google.h264.encoder");
        } else {
            encoder = MediaCodec.createEncoderByType(MIME);
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        argb = new int[w * h];
        yuv = new byte[w * h * 3 / 2];
    }

    /**
     * Encoded frames into the file; at the end, until the end of stream (at most about a second).
     */
    private void drain(boolean end) {
        for (int tries = 0; tries < 100; ) {
            int index = encoder.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // The codec config is in the track's format already.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                    isWritten = true;
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /**
     * An Annex B frame into the file; the track starts with the first frame that has SPS and PPS.
     */
    private void mux(byte[] data, long timeUs) {
        ByteBuffer sps = null, pps = null;
        boolean isKey = false;
        for (int i = 3; i < data.length; i++) {
            if (data[i - 1] != 1 || data[i - 2] != 0 || data[i - 3] != 0) continue;
            int end = i;
            while (end + 2 < data.length && !(data[end] == 0 && data[end + 1] == 0 && data[end + 2] == 1)) end++;
            if (end + 2 >= data.length) end = data.length;
            while (end > i && data[end - 1] == 0) end--; // the zero of a 4-byte start code
            int type = data[i] & 0x1f;
            if (type == 5) isKey = true;
            if (type == 7 || type == 8) {
                ByteBuffer nal = ByteBuffer.allocate(end - i + 4).put(new byte[]{0, 0, 0, 1}).put(data, i, end - i);
                nal.flip();
                if (type == 7) sps = nal;
                else pps = nal;
            }
        }
        if (track < 0) {
            if (sps == null || pps == null) return;
            int[] stream = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
            int[] size = WifiIdUtils.getFakeSize(fakeResolutionType, stream[0], stream[1]);
            MediaFormat format = MediaFormat.createVideoFormat(MIME, size[0], size[1]);
            format.setByteBuffer("csd-0", sps);
            format.setByteBuffer("csd-1", pps);
            track = muxer.addTrack(format);
            muxer.setOrientationHint(isRotate ? 180 : 0);
            muxer.start();
        }
        info.set(0, data.length, timeUs, isKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
        isWritten = true;
    }

    private void finish() {
        boolean isDone = false;
        try {
            if (encoder != null) {
                int index = encoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    encoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNs) / 1000,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drain(true);
                encoder.stop();
                encoder.release();
            }
            if (track >= 0) {
                muxer.stop();
                isDone = isWritten;
            }
        } catch (RuntimeException e) {
            Dbug.e(tag, "Finish failed: " + e.getMessage());
        }
        muxer.release();
        if (!isDone) {
            new File(path).delete();
            return;
        }
        report(COMPLETION, path);
    }

    private void fail(final Exception e) {
        Dbug.e(tag, "Record failed: " + e);
        isFailed = true;
        report(ERROR, e.toString());
    }

    /**
     * Tells the listener on the main thread, while the fragment is on screen.
     */
    private void report(final int state, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() == null) return;
                switch (state) {
                    case PREPARED:
                        listener.onPrepared();
                        break;
                    case COMPLETION:
                        listener.onCompletion(text);
                        break;
                    case STOP:
                        listener.onStop();
                        break;
                    default:
                        listener.onError(text);
                        break;
                }
            }
        });
    }

    /**
     * argb into yuv as NV12: the Y plane, then U and V interleaved at half size (BT.601).
     */
    private void toNv12(int w, int h) {
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
