/*
 * Pager adapter over a list of prebuilt views: each page is one of the views, added to and removed
 * from the container as the pager asks.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

class ViewListPagerAdapter extends PagerAdapter {

    private List views = new ArrayList();

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    /**
     * POSITION_NONE makes the pager discard and re-create every page on each data change.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView((View) views.get(position));
        return views.get(position);
    }

    /**
     * Appends without notifying; the pager sees the new count only after notifyDataSetChanged.
     */
    public void addView(View view) {
        views.add(view);
    }
}
