/*
 * Drives StoreAppsListActivity through StoreFixture. The category case seeds three apps in two
 * categories and expects only the two of the opened category, in the order they were added. The
 * search case reaches the action bar's search item, types a query and waits until the search
 * fragment lists the one matching title. The find helper walks the decor view tree to reach the
 * ActionMenuView that holds that item.
 */
package com.solnenix.jalvazo.ui.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** A category's apps list, and the search its action bar offers. */
@RunWith(RobolectricTestRunner.class)
public class StoreAppsListActivityTest {

    @Test
    public void categoryListsItsApps() {
        StoreFixture f = new StoreFixture("list@store.test");
        TestApp.CLOUD.addApp("com.test.list.clock", "Wall Clock", 201);
        TestApp.CLOUD.addApp("com.test.list.weather", "Weather", 201);
        TestApp.CLOUD.addApp("com.test.list.game", "Snake", 202);
        StoreAppsListActivity activity = StoreFixture.openCategory(f.deviceId, 201, "Clocks");
        // Snake is in category 202, so it must not appear in the list of category 201.
        assertEquals(Arrays.asList("Wall Clock", "Weather"), StoreFixture.titles(activity, "TAG_CONTENT"));
    }

    @Test
    public void searchListsTheMatchingApps() {
        StoreFixture f = new StoreFixture("search@store.test");
        TestApp.CLOUD.addApp("com.test.search.moon", "Moon Phase", 203);
        TestApp.CLOUD.addApp("com.test.search.sun", "Sunrise", 203);
        StoreAppsListActivity activity = StoreFixture.openCategory(f.deviceId, 203, "Sky");

        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        android.view.MenuItem search = bar.getMenu().findItem(R.id.store_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("moon", false);
        // Advances the main looper's clock by one second, so that work the query posted with a
        // delay runs before the results are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StoreFixture.await("search results",
                () -> StoreFixture.titles(activity, "TAG_SEARCH").equals(Collections.singletonList("Moon Phase")));
    }

    /**
     * Depth-first search that tests the given view itself first and returns the first match, or
     * null when none is found. For a view that is not a ViewGroup, the instanceof check ends the
     * loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
