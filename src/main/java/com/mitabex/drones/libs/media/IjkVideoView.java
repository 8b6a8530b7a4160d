package com.mitabex.drones.libs.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays the live stream at its URL through IjkMediaPlayer. The player decodes no picture, so the
 * view shows only itself; the fragment's listeners get the player's prepared, completion and error.
 */
public class IjkVideoView extends FrameLayout {
    private IMediaPlayer mMediaPlayer;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * How the picture fits the view. No picture is decoded, so there is nothing to fit.
     */
    public void setAspectRatio(int ratio) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /**
     * The player reads the stream as it comes and buffers nothing, so a live stream needs no
     * other setting.
     */
    public void setRealtime(boolean b) {
    }

    /**
     * A new URL replaces the player of the old one.
     */
    public void setVideoURI(Uri uri) {
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setDataSource(uri.toString());
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * The view keeps nothing but the player, so clearTargetState changes nothing.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Nothing plays in the background here: the player lives only with this view.
     */
    public void stopBackgroundPlay() {
    }

    /**
     * Turns the shown picture, in degrees.
     */
    public void setVideoRotation(int degree) {
        setRotation(degree);
    }

    /**
     * The rotation the stream itself carries; the player reports none, so 0.
     */
    public int getVideoRotationDegree() {
        return 0;
    }

    /**
     * What the view shows, not turned, scaled to w x h.
     */
    public Bitmap getBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (getWidth() > 0 && getHeight() > 0) {
            Canvas canvas = new Canvas(bitmap);
            canvas.scale((float) w / getWidth(), (float) h / getHeight());
            draw(canvas);
        }
        return bitmap;
    }
}
