/*
 * Tests the store landing screen with data seeded in TestApp.CLOUD, running under the JobWork
 * shadow. The first case clears the store's lists and adds two categories, an app and a featured
 * category. It then checks the featured recycler, switches the pager to the categories page and
 * runs the action bar search. The second case adds one app owned by the user and one shared with
 * the user, then checks that a third page lists both. Each list is read only after
 * StoreFixture.await has seen its adapter.
 */
package com.solnenix.jalvazo.ui.store.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.model.store.StoreFeaturedCategory;
import com.solnenix.jalvazo.ui.store.StoreFixture;
import com.solnenix.jalvazo.ui.widget.ListAdapterBase;

import java.time.Duration;
import java.util.List;

import app.tortarix.TortaRixFragment;
import app.tortarix.TortaRixListItem;
import stubs.cloud.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The store landing: featured apps on the first page, the categories on the second, private apps on a third. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class StoreLandingContainerActivityTest {

    @Test
    public void landingListsFeaturedAppsAndTwoCategories() {
        StoreFixture f = new StoreFixture("landing@store.test");
        // The store's lists are this test's alone.
        TestApp.CLOUD.clearStoreLists();
        TestApp.CLOUD.addAppCategory(101, "Clocks", "clocks", 1);
        TestApp.CLOUD.addAppCategory(102, "Games", "games", 2);
        TestApp.CLOUD.addApp("com.test.clock", "Big Clock", 101);
        // Featured category 7 names the clock app by its package, so its apps should hold Big
        // Clock.
        TestApp.CLOUD.addFeaturedCategory(7, "Editor's choice", "com.test.clock");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreLandingContainerActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", f.deviceId);
        StoreLandingContainerActivity activity = Robolectric.buildActivity(StoreLandingContainerActivity.class, intent).setup().get();

        StoreFixture.await("featured apps", () -> {
            RecyclerView rows = activity.findViewById(R.id.recycler_list);
            return rows != null && rows.getAdapter() != null;
        });
        // The recycler's adapter is cast to ListAdapterBase. Its first item is the only featured
        // category added.
        ListAdapterBase<?> featured = (ListAdapterBase<?>) ((RecyclerView) activity.findViewById(R.id.recycler_list)).getAdapter();
        StoreFeaturedCategory choice = (StoreFeaturedCategory) featured.getItems().get(0);
        assertEquals("Editor's choice", choice.getName());
        assertEquals("Big Clock", choice.getApps().get(0).getTitle());
        // isShown is true only when the view and all its ancestors are visible, which places the
        // featured list on the showing page.
        assertTrue(activity.findViewById(R.id.recycler_list).isShown());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        StoreFixture.await("categories", () -> {
            ListView list = activity.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null;
        });
        // The first android.R.id.list found in the activity's view tree is taken as the categories
        // list.
        ListView list = activity.findViewById(android.R.id.list);
        // Both categories, then the app-idea entry.
        assertEquals(3, list.getAdapter().getCount());
        // Games, added with order 2, is expected right after Clocks.
        assertEquals("Games", ((StoreApp.Category) list.getAdapter().getItem(1)).getName());

        // The landing's search looks through all apps (category 0).
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.store_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("clock", false);
        // Advances the main looper's clock by one second, so that delayed work posted by the query
        // runs before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StoreFixture.await("found apps", () -> StoreFixture.titles(activity, "TAG_SEARCH").contains("Big Clock"));
    }

    @Test
    public void privateAppsHaveAThirdPage() {
        StoreFixture f = new StoreFixture("private@store.test");
        TestApp.CLOUD.addApp("com.test.private.mine", "My Own", 103).ownerEmail = f.email;
        CloudStandIn.App shared = TestApp.CLOUD.addApp("com.test.private.shared", "Shared One", 103);
        shared.ownerEmail = "friend@store.test";
        shared.sharedWith.add(f.email);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreLandingContainerActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", f.deviceId);
        StoreLandingContainerActivity activity = Robolectric.buildActivity(StoreLandingContainerActivity.class, intent).setup().get();
        StoreFixture.await("pages", () -> {
            ViewPager pager = activity.findViewById(R.id.pager);
            return pager != null && pager.getAdapter() != null;
        });
        ViewPager pager = activity.findViewById(R.id.pager);
        // The private apps give the pager a third page, at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        StoreFixture.await("private apps", () -> {
            RecyclerView rows = privateList(activity);
            // Waits for rows, not just for an adapter to be set.
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
        });
        // A header and the app for each: the user's own apps, then those shared with the user.
        List<?> rows = ((ListAdapterBase<?>) privateList(activity).getAdapter()).getItems();
        assertEquals(4, rows.size());
        assertEquals("My Own", ((TortaRixListItem) rows.get(1)).getApp().getApp().getTitle());
        assertEquals("Shared One", ((TortaRixListItem) rows.get(3)).getApp().getApp().getTitle());
    }

    /**
     * Returns the list of the first TortaRixFragment page whose view exists, or null so that await
     * keeps polling.
     */
    private static RecyclerView privateList(StoreLandingContainerActivity activity) {
        // The pages belong to the landing fragment's own fragment manager.
        for (Fragment landing : activity.getSupportFragmentManager().getFragments())
            for (Fragment page : landing.getChildFragmentManager().getFragments())
                if (page instanceof TortaRixFragment && page.getView() != null) return page.getView().findViewById(android.R.id.list);
        return null;
    }
}
