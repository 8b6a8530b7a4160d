package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.drones.tools.ScanFilesHelper;
import com.mitabex.drones.utils.Dbug;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an MJPEG stream: each JPEG frame given to drawBitmap (off the main thread) is decoded and
 * drawn scaled into the view, turned 180 degrees when set. Saves the current frame as a photo at
 * the fake resolution, and hands the frames on to the phone recorder while one is set.
 */
public class MjpegView extends View {
    private String tag = getClass().getSimpleName();
    private final Object lock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private Bitmap mBitmap;
    private volatile boolean isTurn;
    private volatile int fakeResolutionType;
    private volatile VideoRecord mVideoRecord;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of saved pictures (WifiIdUtils types): 1 480p, 2 640x480, 3 720p, 4 1080p, 5 4K; any
     * other value keeps the frame's size.
     */
    public void setFakeResolution(int type) {
        fakeResolutionType = type;
    }

    /**
     * Sets the turn for the frames to come.
     */
    public void setInitTurnBitmap(boolean turn) {
        isTurn = turn;
    }

    /**
     * Turns the picture now.
     */
    public void setTurnBitmap(boolean turn) {
        isTurn = turn;
        postInvalidate();
    }

    /**
     * While set, every frame given to drawBitmap is also written to the recorder as format 0.
     */
    public void setVideoRecord(VideoRecord record) {
        mVideoRecord = record;
    }

    /**
     * false (recording stopped) detaches the recorder; true changes nothing by itself.
     */
    public void setSetResolution(boolean b) {
        if (!b) mVideoRecord = null;
    }

    public void drawBitmap(byte[] data) {
        VideoRecord record = mVideoRecord;
        if (record != null) record.write(0, data);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            Dbug.e(tag, "Not a JPEG frame");
            return;
        }
        synchronized (lock) {
            if (mBitmap != null) mBitmap.recycle();
            mBitmap = bitmap;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (lock) {
            if (mBitmap == null) return;
            canvas.save();
            if (isTurn) canvas.rotate(180, getWidth() / 2f, getHeight() / 2f);
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mBitmap, null, dst, paint);
            canvas.restore();
        }
    }

    /**
     * Writes the current frame to path as a JPEG, at the fake resolution and turned like the
     * picture, then has it scanned. Runs on the caller's thread.
     */
    public void savePicture(String path, ScanFilesHelper scanFilesHelper) {
        Bitmap picture;
        synchronized (lock) {
            if (mBitmap == null) {
                Dbug.e(tag, "No frame to save");
                return;
            }
            int[] size = getFakeSize(mBitmap.getWidth(), mBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale((float) size[0] / mBitmap.getWidth(), (float) size[1] / mBitmap.getHeight());
            if (isTurn) matrix.postRotate(180);
            picture = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            // createBitmap may hand back the frame itself, which drawBitmap recycles.
            if (picture == mBitmap) picture = mBitmap.copy(mBitmap.getConfig(), false);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Dbug.e(tag, "Save picture failed: " + e.getMessage());
            return;
        } finally {
            picture.recycle();
        }
        scanFilesHelper.scanFiles(path);
    }

    private int[] getFakeSize(int width, int height) {
        switch (fakeResolutionType) {
            case 1:
                return new int[]{854, 480};
            case 2:
                return new int[]{640, 480};
            case 3:
                return new int[]{1280, 720};
            case 4:
                return new int[]{1920, 1080};
            case 5:
                return new int[]{3840, 2160};
            default:
                return new int[]{width, height};
        }
    }

    public void release() {
        synchronized (lock) {
            if (mBitmap != null) mBitmap.recycle();
            mBitmap = null;
        }
        mVideoRecord = null;
    }
}
