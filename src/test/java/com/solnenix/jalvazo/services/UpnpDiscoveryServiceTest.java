package com.solnenix.jalvazo.services;

import static org.junit.Assert.assertEquals;
import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import app.provider.ProviderContract;

/** Discovery on the local network: a device answering an SSDP search gets its new address stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class UpnpDiscoveryServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads device_host for the row with remote id found-d; null until DeviceFetchService has
     * stored it.
     */
    private String host() {
        try (Cursor c = app.getContentResolver().query(ProviderContract.Devices.CONTENT_URI,
                new String[]{"device_host"}, "device_remote_id=?", new String[]{"found-d"}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void storesTheAddressOfADeviceFoundBySsdp() throws Exception {
        ProfileFixture.signIn("found@example.com");
        // The account's device, listed by the cloud at an old address.
        TestApp.CLOUD.addDevice("found@example.com", "found-d", "Kitchen", "127.255.255.254").sn =
                TestApp.DEVICE.section("info").get("serial_number").getAsString();
        TestApp.DEVICE.remoteId = "found-d";
        // The account's devices fetched as the device list does.
        DeviceFetchService.start(app);
        // Discovery must find a stored row to update, so the fetch must finish first.
        until(() -> host() != null);
        // Sent sticky, so a receiver registered afterwards still gets this connectivity change.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceController<UpnpDiscoveryService> service = Robolectric.buildService(UpnpDiscoveryService.class).create();
        until(() -> TestApp.DEVICE.host().equals(host()));
        // Destroyed only after the new address is stored.
        service.destroy();
        assertEquals(TestApp.DEVICE.requests().toString(), TestApp.DEVICE.host(), host());
    }
}
