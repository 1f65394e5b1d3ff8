/*
 * Lets a pull-to-refresh start when at least one shown registered child is already at its top.
 * setSwipeableChildren must run after those children exist in this layout, or findViewById stores
 * null for them.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout that starts a refresh only when none of its swipeable children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        // Returns false, which allows the refresh, at the first shown child that cannot scroll up.
        // With no ids, or only null or hidden views, it returns true and no pull starts.
        for (View view : swipeableChildren) {
            if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }
}
