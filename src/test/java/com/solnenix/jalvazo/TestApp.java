package com.solnenix.jalvazo;

import stubs.cloud.CloudStandIn;

/**
 * The app as tests run it (Robolectric picks a "Test" + application class of the same package):
 * the app reads the stand-ins' addresses once, when its classes load, so they start before it and
 * serve all tests of the run.
 */
public class TestApp extends App {

    public static final CloudStandIn CLOUD = new CloudStandIn();

    static {
        try {
            String url = CLOUD.start();
            System.setProperty("jalvazo.cloud.url", url);
            System.setProperty("jalvazo.web.url", url);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
