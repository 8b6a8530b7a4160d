/* SKELETON (lead) */
package com.mitabex.drones.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.drones.tools.ScanFilesHelper;

public class MjpegView extends View {
    public MjpegView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setFakeResolution(int type) { }
    public void setInitTurnBitmap(boolean turn) { }
    public void setTurnBitmap(boolean turn) { }
    public void drawBitmap(byte[] data) { }
    public void savePicture(String path, ScanFilesHelper helper) { }
    public void setSetResolution(boolean b) { }
    public void release() { }
}
