/* SKELETON (lead) */
package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class H264View extends View {
    public H264View(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setTurnBitmap(boolean turn) { }
    public void setInitTurnBitmap(boolean turn) { }
    public void drawBitmap(Bitmap bitmap) { }
}
