/* SKELETON (lead) */
package com.mitabex.drones.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.widget.ImageView;

import com.mitabex.drones.libs.TrackView;

import java.util.List;

public class TrackAnimationListener extends AnimatorListenerAdapter {
    public interface AnimatorTrackListener { void trackFly(float px, float py); }
    public TrackAnimationListener(List<Point> points, List<Point> srcPoints, ImageView air, TrackView trackView, int width, int height, AnimatorTrackListener l) { }
}
