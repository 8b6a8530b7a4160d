/*
 * Draws 25 ticks for the values 0 to 24, spread evenly across the width with a margin of one gap
 * at each side. A filled circle marks the current value, and setCurrentValue redraws at once.
 */
package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A trim scale from 0 to 24 with its centre at 12: a tick per value and a marker at the current one.
 */
public class MyScaleView extends View {
    private static final int MAX_VALUE = 24;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentValue = MAX_VALUE / 2;

    public MyScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(2);
        markPaint.setColor(0xFFFFC107);
    }

    public int getMaxValue() {
        return MAX_VALUE;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * The value is not clamped, so anything outside 0 to 24 puts the marker past the scale's ends
     * or outside the view.
     */
    public void setCurrentValue(int value) {
        currentValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 260 gives gap 10, so value 0 sits at x 10, 12 at x 130 and 24 at x
        // 250.
        float h = getHeight(), gap = getWidth() / (MAX_VALUE + 2f);
        for (int i = 0; i <= MAX_VALUE; i++) {
            // The ends and the centre get long ticks.
            float len = (i == 0 || i == MAX_VALUE / 2 || i == MAX_VALUE) ? h / 2 : h / 4;
            canvas.drawLine(gap * (i + 1), h - len, gap * (i + 1), h, tickPaint);
        }
        // The circle is centred a quarter height from the top, and its radius is at most h/4, so
        // it never reaches below h/2, where the long ticks begin.
        canvas.drawCircle(gap * (currentValue + 1), h / 4, Math.min(gap, h / 4), markPaint);
    }
}
