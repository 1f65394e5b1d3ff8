/*
 * Receives offsets and touch events from the observable list views and forwards them to one
 * callbacks object. Between calls it keeps the last offset, the drag flag and the scroll
 * direction. While callbacks is null every call does nothing, and none of that state changes
 * either.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns a list's scroll offsets and touches into the callbacks: which way it scrolled while the finger was down. */
class ScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    private int prevScrollY;
    private boolean dragging;
    private boolean firstScroll;
    private ScrollState scrollState = ScrollState.STOP;

    void scrolled(int scrollY) {
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
            // The direction comes from comparing with the previous offset: 100 after 80 gives UP,
            // and 80 after 100 gives DOWN. An equal offset keeps the last state.
            if (prevScrollY < scrollY) {
                scrollState = ScrollState.UP;
            } else if (scrollY < prevScrollY) {
                scrollState = ScrollState.DOWN;
            }
            prevScrollY = scrollY;
        }
    }

    void touched(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch marks the next scroll as its first and resets the direction to
                    // STOP. A lift with no scroll in between therefore reports STOP.
                    dragging = firstScroll = true;
                    scrollState = ScrollState.STOP;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
    }
}
