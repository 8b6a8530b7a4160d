package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round stick: a base circle and a knob. Positions are reported in stick units, px to the right
 * and py upwards, within REGION_RADIUS, so full deflection reports ±214 as the fragment expects.
 */
public class RockerView extends View {
    private static final int REGION_RADIUS = 214;

    public enum DirectionMode { DIRECTION_4_ROTATE_45 } // up, left, down, right, each 90° centred on its axis
    public enum CallBackMode { CALL_BACK_MODE_STATE_DISTANCE_CHANGE } // report only when the position changes
    public enum Direction { DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_LEFT, DIRECTION_DOWN, DIRECTION_CENTER }

    public interface OnShakeListener {
        void onMove(RockerView rockerView, float px, float py, int region);

        void direction(RockerView rockerView, Direction dir, double degree, int px, int py);

        void onFinish(RockerView rockerView);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnShakeListener listener;
    private boolean isFixHeight = true;
    private boolean isGravityMode = false;
    private float knobX, knobY; // in stick units
    private Direction direction = Direction.DIRECTION_CENTER;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(0x66FFFFFF);
        knobPaint.setColor(Color.WHITE);
    }

    /**
     * true: the knob rests at the centre and returns there on release. false (the throttle): it
     * rests at the bottom and stays where the finger leaves it.
     */
    public void setFixHeight(boolean fix) {
        isFixHeight = fix;
        knobX = 0;
        knobY = fix ? 0 : -REGION_RADIUS;
        invalidate();
    }

    public void setOnShakeListener(DirectionMode mode, OnShakeListener l) {
        listener = l; // DIRECTION_4_ROTATE_45 is the only mode
    }

    public void setCallBackMode(CallBackMode mode) {
        // CALL_BACK_MODE_STATE_DISTANCE_CHANGE is the only mode
    }

    public void setIsJohnCustomMode(boolean b) {
        // no effect in this app
    }

    /**
     * In gravity mode the phone's tilt moves the knob through setPosition and touches are ignored.
     */
    public void setIsGravityMode(boolean b) {
        isGravityMode = b;
    }

    public void setPosition(int x, int y) {
        moveTo(x, y);
    }

    public int getRegionRadius() {
        return REGION_RADIUS;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isGravityMode) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The knob's centre travels up to a third of the view's size from the middle.
                float travel = Math.min(getWidth(), getHeight()) / 3f;
                moveTo((event.getX() - getWidth() / 2f) / travel * REGION_RADIUS,
                        (getHeight() / 2f - event.getY()) / travel * REGION_RADIUS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isFixHeight) moveTo(0, 0);
                if (listener != null) listener.onFinish(this);
                break;
        }
        return true;
    }

    private void moveTo(float x, float y) {
        float len = (float) Math.hypot(x, y);
        if (len > REGION_RADIUS) { // clamped to the region's circle
            x = x * REGION_RADIUS / len;
            y = y * REGION_RADIUS / len;
        }
        if (x == knobX && y == knobY) return;
        knobX = x;
        knobY = y;
        invalidate();
        if (listener == null) return;
        listener.onMove(this, x, y, REGION_RADIUS);
        double degree = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        Direction dir;
        if (x == 0 && y == 0) dir = Direction.DIRECTION_CENTER;
        else if (degree >= 45 && degree < 135) dir = Direction.DIRECTION_UP;
        else if (degree >= 135 && degree < 225) dir = Direction.DIRECTION_LEFT;
        else if (degree >= 225 && degree < 315) dir = Direction.DIRECTION_DOWN;
        else dir = Direction.DIRECTION_RIGHT;
        if (dir != direction) {
            direction = dir;
            listener.direction(this, dir, degree, (int) x, (int) y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        float travel = radius * 2 / 3;
        canvas.drawCircle(cx, cy, radius, basePaint);
        canvas.drawCircle(cx + knobX / REGION_RADIUS * travel, cy - knobY / REGION_RADIUS * travel, radius / 3, knobPaint);
    }
}
