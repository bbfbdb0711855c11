/*
 * Base for circular pager adapters: setItems hands the list to updateData, and each page comes
 * from createItemView through instantiateItem. A subclass must override one of those two, because
 * the default createItemView throws.
 */
package app.jalvazo.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.doctoror.circularviewpager.CircularPagerAdapter;

import java.util.List;

/**
 * Circular pager adapter whose pages are built by {@link #createItemView(ViewGroup, int)}.
 * Positions include the fake first and last pages; {@link #getItemCount()} counts real items only.
 */
public abstract class PagerBaseAdapter<T> extends CircularPagerAdapter<T> {

    public void setItems(List<T> items) {
        updateData(items);
    }

    /**
     * Number of real items, without the two fake pages.
     */
    public int getItemCount() {
        // For example, a getCount() of 5 gives 3 real items; max keeps the result at 0 instead of
        // negative when there are fewer than two pages.
        return Math.max(getCount() - 2, 0);
    }

    /**
     * Builds the page at position and adds it to container. Subclasses that override
     * {@link #instantiateItem(ViewGroup, int)} need not implement it.
     */
    public View createItemView(ViewGroup container, int position) {
        throw new UnsupportedOperationException(getClass().getName() + " must override createItemView or instantiateItem");
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return createItemView(container, position);
    }
}
