package com.mitabex.drones.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.widget.ImageView;

import com.mitabex.drones.libs.TrackView;

import java.util.List;

/**
 * Flies the aircraft icon along a drawn path one point per step. As each step ends, the icon heads
 * for the next point and that point is reported as right-stick values, relative to the track
 * view's centre (±214, py upwards). The end of the path, or a cancel, reports 0, 0.
 */
public class TrackAnimationListener extends AnimatorListenerAdapter {
    private static final int REGION_RADIUS = 214;
    private static final int STEP_TIME = 100; // ms from one point to the next

    public interface AnimatorTrackListener {
        void trackFly(float px, float py);
    }

    private final List<Point> points, srcPoints;
    private final ImageView air;
    private final TrackView trackView;
    private final int width, height;
    private final AnimatorTrackListener listener;
    private int index = 0; // the point the icon has reached
    private boolean isCancelled = false;

    public TrackAnimationListener(List<Point> points, List<Point> srcPoints, ImageView air, TrackView trackView,
                                  int width, int height, AnimatorTrackListener l) {
        this.points = points;
        this.srcPoints = srcPoints;
        this.air = air;
        this.trackView = trackView;
        this.width = width;
        this.height = height;
        listener = l;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isCancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        index++;
        if (isCancelled || index >= points.size()) {
            listener.trackFly(0, 0);
            return;
        }
        Point src = srcPoints.get(index);
        float cx = trackView.getWidth() / 2f, cy = trackView.getHeight() / 2f;
        listener.trackFly((src.x - cx) / cx * REGION_RADIUS, (cy - src.y) / cy * REGION_RADIUS);
        Point p = points.get(index);
        // Started now, not on the next frame, so that a cancel in between still reaches this listener.
        air.animate().translationX(p.x - width / 2).translationY(p.y - height / 2)
                .setDuration(STEP_TIME).setListener(this).start();
    }
}
