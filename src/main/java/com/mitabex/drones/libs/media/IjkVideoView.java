/* SKELETON (lead) */
package com.mitabex.drones.libs.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {
    public IjkVideoView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setAspectRatio(int ratio) { }
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) { }
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) { }
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) { }
    public void setRealtime(boolean b) { }
    public void setVideoURI(Uri uri) { }
    public void start() { }
    public boolean isPlaying() { return false; }
    public void stopPlayback() { }
    public void release(boolean clear) { }
    public void stopBackgroundPlay() { }
    public void setVideoRotation(int degree) { }
    public int getVideoRotationDegree() { return 0; }
    public Bitmap getBitmap(int w, int h) { return null; }
}
