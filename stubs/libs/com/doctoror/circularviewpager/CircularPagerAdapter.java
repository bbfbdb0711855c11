// Stand-in for the unserved com.github.doctoror.circularviewpager library (built against the old
// support library): only the members the app calls, on androidx.
package com.doctoror.circularviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pages of a {@link CircularViewPager}: the real items framed by a fake first page (a copy
 * of the last item) and a fake last page (a copy of the first item).
 */
public abstract class CircularPagerAdapter<T> extends PagerAdapter {

    private final List<T> pages = new ArrayList<>();

    /**
     * Replaces the items. Positions of {@link #getItem(int)} and of the pager include the two fake
     * pages, so item i of data is at position i + 1.
     */
    public final void updateData(@Nullable List<T> data) {
        pages.clear();
        if (data != null && !data.isEmpty()) {
            pages.add(data.get(data.size() - 1));
            pages.addAll(data);
            pages.add(data.get(0));
        }
        notifyDataSetChanged();
    }

    public final T getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
