/*
 * Setup error screen for a device without internet that handles each intent through the base class
 * and shows loading on a progress button. When setup info has Wi-Fi details, the message includes
 * the device's Wi-Fi address.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.widget.ProgressButton;

public final class DeviceSetupNoInternetActivity
		extends BaseDeviceSetupErrorActivity {

	private ProgressButton progressButton;

	@Override
	protected void setLoading(boolean loading) {
		progressButton.setRefreshing(loading);
	}

	@Override
	public String getGAScreenName() {
		return "Device Setup Error No Internet";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent is handled before the layout is set, and again in onNewIntent for later
		// intents to this instance.
		handleIntent(getIntent());
		setContentView(R.layout.activity_device_setup_error_no_internet);
		progressButton = (ProgressButton) findViewById(R.id.progress_button);
		DeviceSetupService.DeviceSetupInfo info = getSetupInfo();
		if( info != null ) {
			DeviceInfoWifi wifi = info.getDeviceInfo().getWifi();
			// Without Wi-Fi details the layout's default text stays unchanged.
			if( wifi != null ) {
				TextView text1 = (TextView) findViewById(R.id.text);
				text1.setText(getString(R.string.text_send_information, wifi.getAddress()));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
}
