/*
 * Passes a RecyclerView's running scroll offset and its touch events to a ScrollTracker, which
 * turns them into the registered callbacks.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scroll offset and, when the finger lifts, which way it scrolled. */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollTracker tracker = new ScrollTracker();
    private int scrollY;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // RecyclerView reports only deltas, so the offset is their sum from zero: dy of 30 then
        // -10 reports 30, then 20.
        scrollY += dy;
        tracker.scrolled(scrollY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker sees each event before the list handles it, so ACTION_DOWN resets the
        // direction before any scroll that touch causes.
        tracker.touched(ev);
        return super.onTouchEvent(ev);
    }
}
