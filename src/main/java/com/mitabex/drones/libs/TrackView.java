package com.mitabex.drones.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pad the finger draws a flight path on. On release the path's points go to onTrackStart, both
 * in the parent's coordinates (for the aircraft icon) and in the view's own (for the stick
 * values); a new touch calls onTrackStop first.
 */
public class TrackView extends View {
    public interface OnTrackListener {
        void onTrackStart(List<Point> points, List<Point> srcPoints);

        void onTrackStop();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Point> srcPoints = new ArrayList<>();
    private final float step; // finger travel between two kept points
    private OnTrackListener listener;

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        step = 10 * density;
        paint.setColor(0xFFFFC107);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
    }

    public void setOnTrackListener(OnTrackListener l) {
        listener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Points stay inside the view, so no point is beyond full stick deflection.
        int x = (int) Math.max(0, Math.min(getWidth(), event.getX()));
        int y = (int) Math.max(0, Math.min(getHeight(), event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onTrackStop();
                path.reset();
                path.moveTo(x, y);
                srcPoints.clear();
                srcPoints.add(new Point(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                Point last = srcPoints.get(srcPoints.size() - 1);
                if (Math.hypot(x - last.x, y - last.y) >= step) {
                    path.lineTo(x, y);
                    srcPoints.add(new Point(x, y));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    List<Point> points = new ArrayList<>();
                    for (Point p : srcPoints) points.add(new Point(p.x + getLeft(), p.y + getTop()));
                    listener.onTrackStart(points, new ArrayList<>(srcPoints));
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
