package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.mitabex.drones.tools.ScanFilesHelper;
import com.mitabex.drones.utils.Dbug;
import com.mitabex.drones.utils.WifiIdUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an MJPEG stream: each JPEG frame given to drawBitmap (off the main thread) is decoded and
 * drawn scaled into the view, turned 180 degrees when set. Saves the current frame as a photo at
 * the fake resolution, and hands the frames on to the phone recorder while one is set.
 */
public class MjpegView extends H264View {
    private String tag = getClass().getSimpleName();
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
        drawBitmap(bitmap);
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
            int[] size = WifiIdUtils.getFakeSize(fakeResolutionType, mBitmap.getWidth(), mBitmap.getHeight());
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

    public void release() {
        synchronized (lock) {
            if (mBitmap != null) mBitmap.recycle();
            mBitmap = null;
        }
        mVideoRecord = null;
    }
}
