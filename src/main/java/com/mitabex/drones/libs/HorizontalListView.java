/*
 * Lays out every adapter item in one row from the left edge, with no scrolling. Each item is
 * measured to the full view height and preceded by a gap of a quarter of its own width. Children
 * are reused by position across layouts, and a data-set change triggers a new layout. A touch that
 * ends over a child reports that child's position as an item click.
 */
package com.mitabex.drones.libs;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views, left to right; a tap on one calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;

    /**
     * Registered only with the current adapter; a change there rebuilds the row on the next
     * layout.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter first, so its changes stop relayouting this view.
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        // The old children came from the previous adapter, so they must not be offered to the new
        // one as convert views.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        int x = 0;
        for (int i = 0; i < count; i++) {
            // Views are handed back to the adapter for reuse, as a list does.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = mAdapter.getView(i, old, this);
            if (child != old) {
                if (old != null) removeViewInLayout(old);
                LayoutParams params = child.getLayoutParams();
                if (params == null) params = generateDefaultLayoutParams();
                addViewInLayout(child, i, params, true);
            }
            LayoutParams params = child.getLayoutParams();
            // A positive layout width is measured exactly; MATCH_PARENT or WRAP_CONTENT (negative)
            // becomes UNSPECIFIED at 0, so the child picks its own width. The height is always the
            // full view height.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(params.width, 0), params.width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            // Example: a child 80 wide at x 0 gets gap 20, spans 20 to 100, and the next child
            // starts from x 100.
            int gap = child.getMeasuredWidth() / 4;
            child.layout(x + gap, 0, x + gap + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
        }
        while (getChildCount() > count) removeViewInLayout(getChildAt(getChildCount() - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Only x is tested, since every child spans the full height; a touch in a gap
                // between children hits nothing.
                if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                    performItemClick(child, i, mAdapter.getItemId(i));
                    break;
                }
            }
        }
        // Every event is consumed, so ACTION_UP reaches this view even when no child lies under
        // it.
        return true;
    }
}
