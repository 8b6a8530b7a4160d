package com.mitabex.drones.libs;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.interfaces.OnVideoCaptureListener;
import com.mitabex.drones.utils.AppUtils;
import com.mitabex.drones.utils.Dbug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes a photo from an H.264 stream: the frames given to capture, from the first one with an
 * SPS, go through the platform's H.264 decoder, and its first picture is saved as a JPEG in the
 * app's "record" folder, turned 180 degrees when set. The work runs on one background thread;
 * the listener hears on the handler's thread.
 */
public class VideoCapture {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private final String tag = getClass().getSimpleName();
    private final Handler mHandler;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private volatile OnVideoCaptureListener listener;
    private volatile boolean isTurn, isDone;
    private MediaCodec decoder;
    private String path;

    public VideoCapture(Handler handler) {
        mHandler = handler;
    }

    public void setOnCaptureListener(OnVideoCaptureListener l) {
        listener = l;
    }

    public void setTurnVideo(boolean turn) {
        isTurn = turn;
    }

    public String getCurrentFilePath() {
        return path;
    }

    /**
     * Frames that come while a result is on its way to the handler are left out.
     */
    public synchronized void capture(final byte[] frame) {
        if (isDone || worker.isShutdown()) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                decode(frame);
            }
        });
    }

    public synchronized void destroy() {
        listener = null;
        if (worker.isShutdown()) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                releaseDecoder();
            }
        });
        worker.shutdown();
    }

    private void decode(byte[] frame) {
        if (isDone) return;
        try {
            if (decoder == null) {
                if (!hasSps(frame)) return; // the decoder can start only there
                int[] size = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
                MediaFormat format = MediaFormat.createVideoFormat(MIME, size[0], size[1]);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                decoder = MediaCodec.createDecoderByType(MIME);
                decoder.configure(format, null, null, 0);
                decoder.start();
            }
            int index = decoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer in = decoder.getInputBuffer(index);
                in.clear();
                in.put(frame);
                decoder.queueInputBuffer(index, 0, frame.length, 0, 0);
            }
            while ((index = decoder.dequeueOutputBuffer(info, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    Bitmap picture = toBitmap(decoder.getOutputBuffer(index), decoder.getOutputFormat());
                    decoder.releaseOutputBuffer(index, false);
                    save(picture);
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            Dbug.e(tag, "Capture failed: " + e);
            report(false);
        }
    }

    private void save(Bitmap picture) throws IOException {
        path = AppUtils.getAppStoragePath(MainApplication.getInstance(), "record", false)
                + File.separator + AppUtils.getLocalPhotoName();
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            picture.recycle();
        }
        report(true);
    }

    /**
     * Ends this photo: onCompleted or onFailed, then onFinished on the handler's thread. The next
     * photo starts with a new decoder at an SPS.
     */
    private void report(final boolean ok) {
        isDone = true;
        releaseDecoder();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnVideoCaptureListener l = listener;
                if (l != null) {
                    if (ok) l.onCompleted();
                    else l.onFailed();
                    l.onFinished();
                }
                isDone = false;
            }
        });
    }

    private void releaseDecoder() {
        if (decoder == null) return;
        try {
            decoder.stop();
        } catch (RuntimeException e) {
            Dbug.e(tag, "Decoder stop failed: " + e);
        }
        decoder.release();
        decoder = null;
    }

    /**
     * A decoded YUV 4:2:0 picture (planar, or U and V interleaved) as a bitmap, turned when set.
     */
    private Bitmap toBitmap(ByteBuffer buf, MediaFormat format) {
        int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = format.containsKey("stride") ? format.getInteger("stride") : w;
        int slice = format.containsKey("slice-height") ? format.getInteger("slice-height") : h;
        boolean isPlanar = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int base = info.offset, chroma = base + stride * slice;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int u, v;
                if (isPlanar) {
                    int c = chroma + (y / 2) * (stride / 2) + x / 2;
                    u = buf.get(c);
                    v = buf.get(c + stride * slice / 4);
                } else {
                    int c = chroma + (y / 2) * stride + (x & ~1);
                    u = buf.get(c);
                    v = buf.get(c + 1);
                }
                int k = y * w + x;
                argb[isTurn ? w * h - 1 - k : k] = toArgb(buf.get(base + y * stride + x) & 0xff, (u & 0xff) - 128, (v & 0xff) - 128);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * BT.601 YUV to a colour.
     */
    private static int toArgb(int y, int u, int v) {
        int c = (y - 16) * 298 + 128;
        return 0xff000000 | clamp((c + 409 * v) >> 8) << 16 | clamp((c - 100 * u - 208 * v) >> 8) << 8 | clamp((c + 516 * u) >> 8);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    /**
     * Whether an Annex B frame holds a sequence parameter set (NAL type 7).
     */
    private static boolean hasSps(byte[] d) {
        for (int i = 3; i < d.length; i++) {
            if (d[i - 1] == 1 && d[i - 2] == 0 && d[i - 3] == 0 && (d[i] & 0x1f) == 7) return true;
        }
        return false;
    }
}
