package com.solnenix.jalvazo.services;

import static org.junit.Assert.assertEquals;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.provider.ProviderContract;

/** Ping rounds: a listed device that answers as another device goes offline, and back online once it answers as itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DevicePingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads device_is_online for the row with remote id ping-d; -1 means that row is not stored
     * yet.
     */
    private int online() {
        try (Cursor c = app.getContentResolver().query(ProviderContract.Devices.CONTENT_URI,
                new String[]{"device_is_online"}, "device_remote_id=?", new String[]{"ping-d"}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private void pingUntil(int state) throws Exception {
        Intent now = new Intent(app, DevicePingService.class)
                .setAction(ReflectionHelpers.getStaticField(DevicePingService.class, "ACTION_QUERY_AVAILABILITY_NOW"));
        // Starts the command with flags 0 and start id 1, as a single start of the service would.
        ServiceController<DevicePingService> service = Robolectric.buildService(DevicePingService.class, now).create().startCommand(0, 1);
        until(() -> online() == state);
        // Each round destroys its service, so the next round starts a fresh one.
        service.destroy();
        // Asserted once more after destroy, so the state must stay as the round left it.
        assertEquals(state, online());
    }

    @Test
    public void deviceAnsweringAsAnotherGoesOfflineAndComesBack() throws Exception {
        ProfileFixture.signIn("ping@example.com");
        TestApp.CLOUD.addDevice("ping@example.com", "ping-d", "Kitchen", TestApp.DEVICE.host());
        TestApp.DEVICE.remoteId = "ping-d";
        // The account's devices fetched as the device list does.
        DeviceFetchService.start(app);
        pingUntil(1);
        // Now the device at that address answers as another device.
        TestApp.DEVICE.remoteId = "someone-else";
        pingUntil(0);
        TestApp.DEVICE.remoteId = "ping-d";
        pingUntil(1);
    }
}
