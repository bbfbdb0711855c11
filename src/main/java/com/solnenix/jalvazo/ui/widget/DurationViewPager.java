/*
 * A pager whose page-change animation length can be scaled. At construction it reads the
 * ViewPager's own interpolator and replaces the pager's scroller with one that multiplies every
 * five-argument startScroll duration by a factor. If the reflective swap throws, the exception is
 * logged, no scroller is kept, and setScrollDurationFactor does nothing.
 */
package com.solnenix.jalvazo.ui.widget;

import util.Logger;
import app.util.ReflectionUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * ViewPager that allows to change the default transition duration.
 */
public class DurationViewPager extends SwipeableViewPager {

    private DurationScroller durationScroller;

    public DurationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    // Swaps the pager's internal scroller via reflection so the scroll duration can be scaled.
    private void replaceScroller() {
        try {
            // Reusing the pager's interpolator keeps the easing curve unchanged, so only the
            // timing is scaled.
            final Interpolator sInterpolator =
                    (Interpolator) ReflectionUtils.getFieldValue(this, "sInterpolator");
            durationScroller = new DurationScroller(getContext(), sInterpolator);
            ReflectionUtils.setFieldValue(this, "mScroller", durationScroller);
        } catch (Exception ex) {
            Logger.logException("DurationViewPager", ex);
        }
    }

    public void setScrollDurationFactor(double scrollDurationFactor) {
        if (null != durationScroller) {
            durationScroller.setDurationFactor(scrollDurationFactor);
        }
    }

    private final class DurationScroller extends Scroller {

        /**
         * A factor of 1 leaves durations as ViewPager requests them; for example, a factor of 3
         * turns a 200 ms scroll into 600 ms.
         */
        private double scrollDurationFactor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDurationFactor(double scrollDurationFactor) {
            this.scrollDurationFactor = scrollDurationFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The product is truncated to int, so 250 ms with a factor of 0.5 gives 125 ms, and 3
            // ms with a factor of 0.1 gives 0.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollDurationFactor));
        }
    }
}
