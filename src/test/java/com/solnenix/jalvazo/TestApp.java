package com.solnenix.jalvazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowPackageManager;

import settings.AppSettings;
import stubs.cloud.CloudStandIn;
import stubs.device.DeviceStandIn;
import stubs.oauth.OAuthProviderStandIn;
import stubs.radio.RadioDirectoryStandIn;
import stubs.stock.StockSymbolStandIn;
import stubs.twitter.TwitterStandIn;
import stubs.weather.WeatherStandIn;

/**
 * The app as tests run it (Robolectric picks a "Test" + application class of the same package):
 * the app reads the stand-ins' addresses once, when its classes load, so they start before it and
 * serve all tests of the run.
 */
public class TestApp extends App {

    /**
     * The cloud back end; one address from it serves the cloud, web and inbox settings.
     */
    public static final CloudStandIn CLOUD = new CloudStandIn();

    /** The display device; devices at DEVICE.host() reach it (the setup hotspot's gateway too). */
    public static final DeviceStandIn DEVICE = new DeviceStandIn();

    /** The sign-in providers widget settings sign in to (GitHub, Google's accounts and APIs): one OAuth2 stand-in. */
    public static final OAuthProviderStandIn PROVIDERS = new OAuthProviderStandIn();

    /** The radio-station directory the radio settings search. */
    public static final RadioDirectoryStandIn RADIO = new RadioDirectoryStandIn();

    /** The weather services the weather settings search for cities, and the stock settings' symbol suggest service. */
    public static final WeatherStandIn WEATHER = new WeatherStandIn();
    public static final StockSymbolStandIn STOCK = new StockSymbolStandIn();

    /** Twitter: the Twitter settings' sign-in and the user search. */
    public static final TwitterStandIn TWITTER = new TwitterStandIn();

    static {
        try {
            String url = CLOUD.start();
            System.setProperty("jalvazo.cloud.url", url);
            System.setProperty("jalvazo.web.url", url);
            System.setProperty("jalvazo.inbox.url", url + "/inbox");
            // The device's address on this machine: its API, the hotspot's gateway and SSDP searches.
            String device = DEVICE.startOnFreeLoopback();
            stubs.device.DeviceSetupRoutes.install(DEVICE, CLOUD);
            System.setProperty("jalvazo.ssdp.host", device);
            System.setProperty("jalvazo.gateway.host", device);
            System.setProperty("jalvazo.radio.url", RADIO.start());
            System.setProperty("jalvazo.worldweatheronline.url", WEATHER.start());
            System.setProperty("jalvazo.weather.url", WEATHER.start());
            System.setProperty("jalvazo.stock.url", STOCK.start());
            String providers = PROVIDERS.start();
            for (String p : new String[] {"github", "github.api", "google.accounts", "googleapis"}) System.setProperty("jalvazo." + p + ".url", providers);
            String twitter = TWITTER.start();
            System.setProperty("jalvazo.twitter.url", twitter);
            // twitter4j's own setting for its REST address, read once when twitter4j first configures itself.
            System.setProperty("twitter4j.restBaseURL", twitter + "/1.1/");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        // Each test has a new application and empty preferences: settings kept by the last one go.
        try {
            // The static field is set to null so that the next getInstance cannot return the
            // earlier test's settings object.
            Field instance = AppSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // So is the Wi-Fi gateway monitor, which App registers with the new application.
            Field monitor = app.network.nsd.GatewayMonitor.class.getDeclaredField("instance");
            monitor.setAccessible(true);
            monitor.set(null, null);
            // So are local broadcasts: receivers of screens an earlier test left open get none of this test's.
            Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // Fresco's pipeline belongs to one application: it goes (with the flag that it was set up), and
            // App.onCreate sets it up again for this one.
            com.facebook.drawee.backends.pipeline.Fresco.shutDown();
            Field fresco = com.facebook.drawee.backends.pipeline.Fresco.class.getDeclaredField("sIsInitialized");
            fresco.setAccessible(true);
            fresco.set(null, false);
            // Taken under the lock JobWork uses; otherwise work left by an earlier test would run
            // in this test's looper.
            synchronized (JobWork.PENDING) {
                JobWork.PENDING.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs only after the resets, because App.onCreate registers the monitor and sets up
        // Fresco again.
        super.onCreate();
        // A started activity that the manifest does not declare fails, as on a phone, which has these other apps too.
        shadowOf(this).checkActivities(true);
        // A browser for http and https VIEW links, so opening a web link resolves instead of
        // failing the activity check.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        // Below an app's own (verified) link, as a phone resolves one.
        browser.setPriority(-1);
        otherApp("com.example.browser", browser);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addAction(Intent.ACTION_SEND_MULTIPLE);
        try {
            mail.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception; it is wrapped unchecked like the other
            // setup failures.
            throw new IllegalStateException(e);
        }
        otherApp("com.example.mail", mail);
        // Receives runtime permission requests, so requesting a permission resolves to a declared
        // activity.
        otherApp("org.robolectric.permissioncontroller", new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS"));
        // Tests run as a returning user who has seen the first-run guides: those overlays draw the
        // views' drawing caches, which fail when a screen an earlier test left open lays out again.
        AppSettings settings = AppSettings.getInstance(this);
        settings.setShowDeviceListGuide(false);
        settings.setFirstGuideEnabled(false);
        settings.setSecondGuideEnabled(false);
        settings.setThirdGuideEnabled(false);
    }

    /**
     * Registers an activity named after the package plus ".Main" with the given filter.
     * CATEGORY_DEFAULT is added because implicit startActivity intents carry that category and
     * only match filters that declare it.
     */
    private void otherApp(String pkg, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // IfNotPresent: a second call for the same package only adds another filter.
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, filter);
    }
}
