package com.solnenix.jalvazo.ui.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.doctoror.circularviewpager.CircularPagerAdapter;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.services.WidgetManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.cloud.CloudStandIn;

/** An app's details, opened from its category's list: screenshots, like and unlike, install on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class StoreAppDetailsActivityTest {

    private CloudStandIn.App app;

    /** A new account's device, and the details of an app (titled as its package) of a category of its own. */
    private StoreAppDetailsActivity open(String email, String pkg, long category) {
        StoreFixture f = new StoreFixture(email);
        app = TestApp.CLOUD.addApp(pkg, pkg, category);
        app.screenshots.add(TestApp.CLOUD.baseUrl() + "/content/screenshots/" + pkg + "-1.png");
        app.screenshots.add(TestApp.CLOUD.baseUrl() + "/content/screenshots/" + pkg + "-2.png");
        return StoreFixture.openDetails(StoreFixture.openCategory(f.deviceId, category, "Category " + category), pkg);
    }

    @Test
    public void detailsShowTheAppAndItsScreenshots() {
        StoreAppDetailsActivity activity = open("details@store.test", "com.test.details.shots", 301);
        assertEquals("com.test.details.shots", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        CircularPagerAdapter<?> pages = (CircularPagerAdapter<?>) ((ViewPager) activity.findViewById(R.id.picturesPager)).getAdapter();
        // The two screenshots, framed by the circular pager's copies of the last and the first.
        assertEquals(4, pages.getCount());
        assertEquals(app.screenshots, Arrays.asList(pages.getItem(1), pages.getItem(2)));
    }

    @Test
    public void likeThenUnlikeReachTheCloud() {
        StoreAppDetailsActivity activity = open("like@store.test", "com.test.details.like", 302);
        activity.findViewById(R.id.like).performClick();
        StoreFixture.await("like", () -> app.likedBy.contains("like@store.test"));
        activity.findViewById(R.id.like).performClick();
        StoreFixture.await("unlike", app.likedBy::isEmpty);
    }

    @Test
    public void appIsInstalledOnTheScreensDevice() {
        StoreAppDetailsActivity activity = open("install@store.test", "com.test.details.install", 303);
        activity.findViewById(R.id.downloadButton).performClick();
        StoreFixture.await("installed on the device", () -> {
            // The install request goes to the device (POST apps/install) through WidgetManagerService, a started service.
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (WidgetManagerService.class.getName().equals(s.getComponent().getClassName()))
                    Robolectric.buildService(WidgetManagerService.class, s).create().startCommand(0, 1);
            return TestApp.DEVICE.apps.containsKey("com.test.details.install");
        });
    }
}
