package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The second pane of split screen for H.264: draws the pictures it is given (from a background
 * thread), scaled into the view and turned 180 degrees when set.
 */
public class H264View extends View {
    protected final Object lock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    protected Bitmap mBitmap;
    protected volatile boolean isTurn;

    public H264View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the picture now.
     */
    public void setTurnBitmap(boolean turn) {
        isTurn = turn;
        postInvalidate();
    }

    /**
     * Sets the turn for the pictures to come.
     */
    public void setInitTurnBitmap(boolean turn) {
        isTurn = turn;
    }

    /**
     * The view owns the bitmap from now on and recycles it when the next one comes.
     */
    public void drawBitmap(Bitmap bitmap) {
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
}
