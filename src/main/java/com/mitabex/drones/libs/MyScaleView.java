/* SKELETON (lead) */
package com.mitabex.drones.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MyScaleView extends View {
    private int currentValue = 12;
    public MyScaleView(Context context, AttributeSet attrs) { super(context, attrs); }
    public int getMaxValue() { return 24; }
    public int getCurrentValue() { return currentValue; }
    public void setCurrentValue(int value) { currentValue = value; invalidate(); }
}
