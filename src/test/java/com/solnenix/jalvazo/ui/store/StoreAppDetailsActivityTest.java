package com.solnenix.jalvazo.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.doctoror.circularviewpager.CircularPagerAdapter;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import stubs.cloud.CloudStandIn;

/** An app's details, opened from its category's list (screenshots, like and unlike, install on the device) and from a widget's App info (the device's update). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class StoreAppDetailsActivityTest {

    /**
     * Set by open; JUnit gives each test method a new instance.
     */
    private CloudStandIn.App app;

    /** A new account's device, and the details of an app (titled as its package) of a category of its own. */
    private StoreAppDetailsActivity open(String email, String pkg, long category) {
        StoreFixture f = new StoreFixture(email);
        // Title and package are the same string, so the title assertion compares against pkg.
        app = TestApp.CLOUD.addApp(pkg, pkg, category);
        app.screenshots.add(TestApp.CLOUD.baseUrl() + "/content/screenshots/" + pkg + "-1.png");
        app.screenshots.add(TestApp.CLOUD.baseUrl() + "/content/screenshots/" + pkg + "-2.png");
        // Each test uses its own category number (301 to 303), so its list holds only its app.
        return StoreFixture.openDetails(StoreFixture.openCategory(f.deviceId, category, "Category " + category), pkg);
    }

    @Test
    public void detailsShowTheAppAndItsScreenshots() {
        StoreAppDetailsActivity activity = open("details@store.test", "com.test.details.shots", 301);
        assertEquals("com.test.details.shots", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(activity.findViewById(R.id.title).isShown());
        CircularPagerAdapter<?> pages = (CircularPagerAdapter<?>) ((ViewPager) activity.findViewById(R.id.picturesPager)).getAdapter();
        // The two screenshots, framed by the circular pager's copies of the last and the first.
        assertEquals(4, pages.getCount());
        // Pages 1 and 2 hold the real screenshots in order; 0 and 3 are the copies.
        assertEquals(app.screenshots, Arrays.asList(pages.getItem(1), pages.getItem(2)));
    }

    @Test
    public void likeThenUnlikeReachTheCloud() {
        StoreAppDetailsActivity activity = open("like@store.test", "com.test.details.like", 302);
        activity.findViewById(R.id.like).performClick();
        // likedBy holds the e-mails that liked the app; unliking must leave it empty.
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
            // The loop above drains the started services, builds each WidgetManagerService and
            // runs its command. The wait ends once the device lists the package.
            return TestApp.DEVICE.apps.containsKey("com.test.details.install");
        });
        installed(activity.findViewById(R.id.downloadButton));
    }

    @Test
    public void appInfoOfAWidgetUpdatesTheAppOnTheDevice() throws Exception {
        long device = WidgetsFixture.device("update@store.test", "manual");
        // The cloud's version 1.1.0 matches the device's update_available entry.
        TestApp.CLOUD.addApp("com.test.weather", "Weather", 304).version = "1.1.0";
        synchronized (TestApp.DEVICE) {
            TestApp.DEVICE.apps.get("com.test.weather").add("update_available", TestApp.DEVICE.obj("version", "1.1.0", "version_code", 2));
        }
        DeviceWidgetsActivity widgets = WidgetsFixture.open(device);
        GridView grid = WidgetsFixture.grid(widgets);
        // The first tap selects the weather widget, the next opens its settings, whose menu has App info.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // A second tap on the already selected widget opens its settings.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Menu menu = ((Toolbar) widgets.findViewById(R.id.toolbar)).getMenu();
        // App info exists only once the settings are open, so it is polled before it is used.
        WidgetsFixture.until(() -> menu.findItem(R.id.widget_store_info) != null && menu.findItem(R.id.widget_store_info).isVisible());
        menu.performIdentifierAction(R.id.widget_store_info, 0);
        // The intent the menu action started is popped and built into the details screen.
        StoreAppDetailsActivity details = Robolectric.buildActivity(StoreAppDetailsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TextView button = details.findViewById(R.id.downloadButton);
        // The button reads "Update" once the screen has seen the device's pending update.
        StoreFixture.await("the app's details with its update", () -> button.isShown() && "Update".contentEquals(button.getText()));

        button.performClick();
        WidgetsFixture.until(() -> {
            synchronized (TestApp.DEVICE) {
                // update_available turns JSON null once the device has applied the update.
                return TestApp.DEVICE.apps.get("com.test.weather").get("update_available").isJsonNull();
            }
        });
        installed(button);
    }

    /** The button ends as Installed once the device's job is done (the screen asks for the apps' states every 1.5 s). */
    private static void installed(TextView button) {
        StoreFixture.await("the button says Installed", () -> {
            // Each poll advances the main clock by 1.5 s, one refresh period, so the screen asks
            // the device again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // Installed also leaves the button unclickable, so both the text and isClickable are
            // checked.
            return button.getContext().getText(R.string.installed).toString().contentEquals(button.getText()) && !button.isClickable();
        });
    }
}
