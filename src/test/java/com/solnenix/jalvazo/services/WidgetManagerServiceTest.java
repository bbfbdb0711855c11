/*
 * Drives WidgetManagerService.sendAppInstall from start to finish. WidgetsFixture registers a
 * device for an account and opens its widgets screen, and the account and device id are taken from
 * that screen. A store entry is parsed from JSON, and the test waits until TestApp.DEVICE lists
 * the package.
 */
package com.solnenix.jalvazo.services;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.device;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.open;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;
import com.solnenix.jalvazo.utils.gson.GsonHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** A store app installed on the device from its widgets screen, which then lists its widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class WidgetManagerServiceTest {

    @Test
    public void storeAppIsInstalledOnTheDevice() throws Exception {
        long id = device("install@example.com", "manual");
        DeviceWidgetsActivity screen = open(id);
        AccountVO account = screen.getAccountVO();
        // Only the package and title are set, and the package is the key the wait below looks for
        // in TestApp.DEVICE.apps.
        StoreApp app = GsonHolder.getInstance().gson.fromJson("{\"package\":\"com.test.news\",\"title\":\"News\"}", StoreApp.class);
        WidgetManagerService.sendAppInstall(screen, account, id, app);
        // The install completes asynchronously, so success is polled with until rather than
        // asserted once.
        until(() -> TestApp.DEVICE.apps.containsKey("com.test.news"));
    }
}
