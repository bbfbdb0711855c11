package com.solnenix.jalvazo;

import java.lang.reflect.Field;

import settings.AppSettings;
import stubs.cloud.CloudStandIn;
import stubs.device.DeviceStandIn;

/**
 * The app as tests run it (Robolectric picks a "Test" + application class of the same package):
 * the app reads the stand-ins' addresses once, when its classes load, so they start before it and
 * serve all tests of the run.
 */
public class TestApp extends App {

    public static final CloudStandIn CLOUD = new CloudStandIn();

    /** The display device; devices at DEVICE.host() reach it (the setup hotspot's gateway too). */
    public static final DeviceStandIn DEVICE = new DeviceStandIn();

    static {
        try {
            String url = CLOUD.start();
            System.setProperty("jalvazo.cloud.url", url);
            System.setProperty("jalvazo.web.url", url);
            // The device's address on this machine: its API, the hotspot's gateway and SSDP searches.
            String device = DEVICE.startOnFreeLoopback();
            System.setProperty("jalvazo.ssdp.host", device);
            System.setProperty("jalvazo.gateway.host", device);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        // Each test has a new application and empty preferences: settings kept by the last one go.
        try {
            Field instance = AppSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
