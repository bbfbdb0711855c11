// Stand-in for the unserved com.github.doctoror.circularviewpager library (built against the old
// support library): only the members the app calls, on androidx.
package com.doctoror.circularviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager for a {@link CircularPagerAdapter}: item positions seen by callers and listeners leave
 * out the fake first page, and settling on a fake page jumps to the real page it copies.
 */
public class CircularViewPager extends ViewPager {

    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    private final OnPageChangeListener circularListener = new OnPageChangeListener() {
        private int lastPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            lastPosition = position;
            PagerAdapter adapter = getAdapter();
            // Fake pages are not reported; the jump to their real page reports it.
            if (adapter != null && position > 0 && position < adapter.getCount() - 1) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPageSelected(position - 1);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            PagerAdapter adapter = getAdapter();
            if (state == SCROLL_STATE_IDLE && adapter != null && lastPosition != -1) {
                int last = adapter.getCount() - 1;
                int target = lastPosition == 0 ? last - 1 : lastPosition == last ? 1 : -1;
                lastPosition = -1;
                if (target > 0 && CircularViewPager.super.getCurrentItem() != target) {
                    CircularViewPager.super.setCurrentItem(target, false);
                }
            }
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageScrollStateChanged(state);
            }
        }
    };

    public CircularViewPager(@NonNull Context context) {
        super(context);
    }

    public CircularViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.removeOnPageChangeListener(circularListener);
        super.setAdapter(adapter);
        // Starts on the first real page, after the fake one.
        if (adapter != null && adapter.getCount() > 1) {
            super.setCurrentItem(1, false);
        }
        super.addOnPageChangeListener(circularListener);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item + 1);
    }

    @Override
    public int getCurrentItem() {
        return super.getCurrentItem() - 1;
    }
}
