/*
 * A group preference drawn with the category-header layout; its title text lives in
 * android.R.id.title, and the list cannot select it.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;

import com.solnenix.jalvazo.R;

public class CategoryPreference extends PreferenceGroup2 {

    public CategoryPreference(final Activity activity) {
        super(activity);
        setLayoutResource(R.layout.list_item_preference_category);
    }

    @Override protected int getTitleTextResId() { return android.R.id.title; }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
