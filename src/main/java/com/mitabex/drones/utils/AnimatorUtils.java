/*
 * Blinks a view and stops it; both methods ignore null.
 */
package com.mitabex.drones.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimatorUtils {

    /**
     * Shows the view and blinks it until stopFlick.
     */
    public static void startFlick(View view) {
        if (view == null) return;
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        // Each half-second fade runs from opaque to clear and back again. Stopping leaves the view
        // invisible, not gone, so it keeps its space in the layout.
        animation.setRepeatMode(Animation.REVERSE);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static void stopFlick(View view) {
        if (view == null) return;
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }
}
