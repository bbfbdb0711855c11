/*
 * Wi-Fi failure screen in device setup. After the base class handles the launching intent, it
 * fills the SSID message from the setup info. It also shows the device's Wi-Fi address message,
 * but only when the device info carries Wi-Fi details.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.widget.ProgressButton;

public final class DeviceSetupWifiFailActivity extends BaseDeviceSetupErrorActivity {

    private ProgressButton progressButton;

    /**
     * Valid only after onCreate has found the progress button.
     */
    @Override
    protected void setLoading(boolean loading) {
        progressButton.setRefreshing(loading);
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Error Wi-Fi";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        handleIntent(intent);

        setContentView(R.layout.activity_device_setup_wifi_failed);

        progressButton = (ProgressButton) findViewById(R.id.progressButton);

        Resources res = getResources();

        DeviceSetupService.DeviceSetupInfo setupInfo = getSetupInfo();

        // With no setup info the SSID is empty, and the message is still shown with a blank name.
        final String deviceSsid;
        if (setupInfo != null) {
            deviceSsid = setupInfo.getWifi().getEssid();
            DeviceInfoWifi wifiInfo = setupInfo.getDeviceInfo().getWifi();
            // When the device reports no Wi-Fi info, the address text keeps its layout default.
            if (wifiInfo != null) {
                TextView wifiIpAddressTextView = (TextView) findViewById(R.id.wifiIpAddressTextView);
                wifiIpAddressTextView.setText(
                        res.getString(R.string.device_setup_error_wifi_permanent_message, wifiInfo.getAddress()));
            }
        } else {
            deviceSsid = "";
        }

        TextView ssidTextView = (TextView) findViewById(R.id.ssidTextView);
        ssidTextView.setText(
                res.getString(R.string.device_setup_error_wifi_message, deviceSsid));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the base class sees the new intent; the texts set in onCreate are not refreshed.
        handleIntent(intent);
    }
}
