/* SKELETON (lead) */
package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class TrackView extends View {
    public interface OnTrackListener {
        void onTrackStart(List<Point> points, List<Point> srcPoints);
        void onTrackStop();
    }
    public TrackView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setOnTrackListener(OnTrackListener l) { }
}
