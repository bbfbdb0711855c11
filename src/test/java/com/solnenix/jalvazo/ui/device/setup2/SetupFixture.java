/*
 * Plays the phone's side of setup for Robolectric. signIn stores the account, resets the static
 * state and TestApp.DEVICE, and sets a scan with the device's open hotspot and a WPA2 Home
 * network, joined at once. Everything else waits in until. Each round idles the main looper and
 * joins whatever network the Wi-Fi info now names. It also answers newly registered network
 * callbacks with one shared Network and delivers DeviceSetupService starts to a single service.
 * next, setUp and wifiScreen build on until to follow the screens the app starts. tearDown must
 * run after each test, since all fields here are static.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.model.device.DeviceWifiListItem;
import com.solnenix.jalvazo.services.DeviceSetupService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.device.DeviceSetupRoutes;

/**
 * Signs in an account and plays the phone's Wi-Fi: the device's open hotspot is in the scan, a
 * network the app connects to is joined (the hotspot's gateway being the device stand-in), and each
 * network request the app makes is answered. Setup screens are followed as the app opens them.
 */
final class SetupFixture {

    /** Connections over a network the app was handed go out from this machine (the platform's own need its native DNS). */
    @Implements(Network.class)
    public static class PhoneNetwork extends ShadowNetwork {
        /**
         * Opens a plain URL connection from the test JVM, whichever Network the app chose.
         */
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Name of the device's open hotspot in the scan; ReSetupTest also expects it in the
     * wrong-network text.
     */
    static final String HOTSPOT = "JalvaZo-0001";

    /**
     * The one Network object handed to every callback.
     */
    private static final Network NETWORK = ShadowNetwork.newInstance(100);
    /**
     * Callbacks already given onAvailable, so each registration is answered once.
     */
    private static final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();
    /**
     * SSID last joined; join does nothing while the connection info still names it.
     */
    private static String joined;
    /**
     * Created on the first DeviceSetupService start, reused for later starts, destroyed by
     * tearDown.
     */
    private static ServiceController<DeviceSetupService> service;

    private SetupFixture() {
    }

    /** Signs in the account (as the app holds it) with the phone on "Home" and a factory-new device nearby. */
    static void signIn(String email, String apiKey, String userId) throws Exception {
        // Resets what earlier tests left; tests needing another key or status set it after this
        // call.
        TestApp.DEVICE.apiKey = null;
        TestApp.DEVICE.setupStatus = 0;
        ContentValues values = new ContentValues();
        values.put("account_login", email);
        values.put("account_api_key", apiKey);
        values.put("account_remote_id", userId);
        Uri uri = app().getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values);
        AppSettings.getInstance(app()).setAccountId(ContentUris.parseId(uri));
        // Drops the previous test's static state, so callbacks are answered anew and a new service
        // is built.
        answered.clear();
        service = null;
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Capabilities of only [ESS] mark the hotspot as open; Home carries WPA2-PSK.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult(HOTSPOT, "[ESS]"), scanResult("Home", "[WPA2-PSK-CCMP][ESS]")));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        // Cleared so the join below runs for Home and broadcasts the connection.
        joined = null;
        join(wifi);
    }

    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /** Joins the network the Wi-Fi was last told to connect to, with the device stand-in as its gateway. */
    private static void join(WifiManager wifi) throws Exception {
        WifiInfo info = wifi.getConnectionInfo();
        // Returns when the SSID is unchanged, so the state broadcast is sent once per network
        // change.
        if (info.getSSID().equals(joined)) return;
        joined = info.getSSID();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        byte[] gateway = InetAddress.getByName(TestApp.DEVICE.host()).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the gateway's first byte lowest, so bytes 1, 2, 3, 4 pack to 0x04030201;
        // the & 0xff stops bytes above 127 from sign-extending into the higher bits.
        dhcp.gateway = (gateway[0] & 0xff) | (gateway[1] & 0xff) << 8 | (gateway[2] & 0xff) << 16 | (gateway[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Tells the app's receivers the supplicant completed, as joining a network would.
        app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
    }

    /** Runs the main looper, the phone's Wi-Fi and the setup service (on its own thread, as started) until the condition holds (20 s at most). */
    static void until(BooleanSupplier condition) throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // At most 1000 rounds with a 20 ms sleep each, about 20 s; a condition already true
        // returns at once.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            join(wifi);
            List<ConnectivityManager.NetworkCallback> callbacks;
            // Copied under the shadow's lock, so registrations from the service's threads don't
            // change the collection while it is read.
            synchronized (shadowOf(connectivity)) {
                callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
            }
            // Forgets callbacks no longer registered, so one registered again gets onAvailable
            // again.
            answered.retainAll(callbacks);
            for (ConnectivityManager.NetworkCallback callback : callbacks) {
                // add is true only for a callback not yet answered.
                if (answered.add(callback)) callback.onAvailable(NETWORK);
            }
            for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
                if (DeviceSetupService.class.getName().equals(started.getComponent().getClassName())) {
                    // One service instance takes every start; other started services are dropped.
                    if (service == null) service = Robolectric.buildService(DeviceSetupService.class, started).create();
                    // Delivers the intent as a start command with flags 0 and start id 1.
                    service.withIntent(started).startCommand(0, 1);
                }
            }
            Thread.sleep(20);
        }
        // Fails with TestApp.DEVICE's recorded requests in the message when the condition never
        // held.
        assertTrue("device calls: " + TestApp.DEVICE.requests(), condition.getAsBoolean());
    }

    /** The screen of that class the app opened last, built as the app would start it. */
    static <T extends Activity> T next(Class<T> screen) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            // Earlier started screens of other classes are consumed on the way.
            for (Intent started; found[0] == null && (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && screen.getName().equals(started.getComponent().getClassName())) found[0] = started;
            }
            return found[0] != null;
        });
        // A new activity built from the found intent; the screen that started it is left as it
        // was.
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }

    /** From the setup's first screen: picks the device's hotspot, then "Home" with the password, and connects; returns the screen that follows. */
    static Activity setUp(DeviceSetupIntroActivity intro, String password, Class<? extends Activity> expected) throws Exception {
        DeviceSetupHotspotActivity wifi = wifiScreen(intro);
        ((Spinner) wifi.findViewById(R.id.network)).setSelection(0);
        // Index 0 is Home, which wifiScreen waited for; idling lets the selection take effect
        // before the password is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) wifi.findViewById(R.id.input_password)).setText(password);
        wifi.findViewById(R.id.btn_connect).performClick();
        // The perform screen always comes before the expected one, and next consumes it first.
        next(DeviceSetupPerformActivity.class);
        return next(expected);
    }

    /** From the setup's first screen: picks the device's hotspot; returns the Wi-Fi screen once it lists the device's scan ("Home" first). */
    static DeviceSetupHotspotActivity wifiScreen(DeviceSetupIntroActivity intro) throws Exception {
        intro.findViewById(R.id.scan_for_devices).performClick();
        DeviceSetupScanActivity scan = next(DeviceSetupScanActivity.class);
        ListView hotspots = scan.findViewById(android.R.id.list);
        // The scan has one open hotspot, the device's, so one row is expected.
        until(() -> hotspots.getCount() == 1);
        hotspots.performItemClick(null, 0, 0);
        DeviceSetupHotspotActivity wifi = next(DeviceSetupHotspotActivity.class);
        Spinner networks = wifi.findViewById(R.id.network);
        // Waits until the spinner lists networks with Home first, so setUp can pick position 0.
        until(() -> networks.getCount() > 0 && "Home".equals(((DeviceWifiListItem) networks.getItemAtPosition(0)).getEssid()));
        return wifi;
    }

    /** Ends the setup service (its threads stop) and leaves the device stand-in as other tests expect it. */
    static void tearDown() {
        // Null when no setup service was started during the test.
        if (service != null) service.destroy();
        TestApp.DEVICE.apiKey = null;
        TestApp.DEVICE.setupStatus = 0;
        // Empties the no-internet list that some tests fill.
        DeviceSetupRoutes.NO_INTERNET.clear();
    }
}
