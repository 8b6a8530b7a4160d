/* SKELETON (lead) */
package com.mitabex.drones.libs;

import android.os.Handler;

import com.mitabex.drones.interfaces.OnVideoCaptureListener;

public class VideoCapture {
    public VideoCapture(Handler handler) { }
    public void setOnCaptureListener(OnVideoCaptureListener l) { }
    public void capture(byte[] data) { }
    public void setTurnVideo(boolean turn) { }
    public String getCurrentFilePath() { return null; }
    public void destroy() { }
}
