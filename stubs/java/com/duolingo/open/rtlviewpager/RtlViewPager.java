// RtlViewPager: stand-in for Duolingo's rtl-viewpager (not served here); written for this project, called members only.
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/** A ViewPager that shows its pages in reverse order under a right-to-left layout, so that page 0 sits at the right. */
public class RtlViewPager extends ViewPager {
    private final Map<OnPageChangeListener, OnPageChangeListener> listeners = new HashMap<>();
    private PagerAdapter adapter;

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In this stub the direction comes from the app's configuration, not from this view's own
     * resolved layout direction, and setAdapter reverses the pages only if that direction is
     * right-to-left at the moment it is called; the library's RtlViewPager follows the view's
     * layout direction and adjusts when that direction changes after the adapter is set.
     */
    private boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The position under the other order (the same one left to right). */
    private int flip(int position) {
        return adapter == null || !isRtl() ? position : adapter.getCount() - 1 - position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null || !isRtl() ? adapter : new Reversed(adapter));
        if (adapter != null && isRtl()) {
            super.setCurrentItem(flip(0), false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int getCurrentItem() {
        return flip(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(flip(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(flip(item), smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(@NonNull final OnPageChangeListener listener) {
        OnPageChangeListener flipped = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                listener.onPageScrolled(isRtl() && offset > 0 ? flip(position + 1) : flip(position), isRtl() && offset > 0 ? 1 - offset : offset,
                        offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(flip(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        listeners.put(listener, flipped);
        super.addOnPageChangeListener(flipped);
    }

    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        OnPageChangeListener flipped = listeners.remove(listener);
        if (flipped != null) {
            super.removeOnPageChangeListener(flipped);
        }
    }

    /** The pages of an adapter, last first. */
    private class Reversed extends PagerAdapter {
        private final PagerAdapter pages;

        Reversed(PagerAdapter pages) {
            this.pages = pages;
            pages.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return pages.getCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return pages.isViewFromObject(view, object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return pages.instantiateItem(container, flip(position));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            pages.destroyItem(container, flip(position), object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            pages.setPrimaryItem(container, flip(position), object);
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            pages.startUpdate(container);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            pages.finishUpdate(container);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int position = pages.getItemPosition(object);
            return position < 0 ? position : flip(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.getPageTitle(flip(position));
        }
    }
}
