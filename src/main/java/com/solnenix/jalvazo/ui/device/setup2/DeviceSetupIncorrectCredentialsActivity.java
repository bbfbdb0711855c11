/*
 * Setup error screen for wrong Wi-Fi credentials that routes each intent to the base class's
 * handleIntent and shows loading on a progress button.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.ProgressButton;

public final class DeviceSetupIncorrectCredentialsActivity
		extends BaseDeviceSetupErrorActivity {

	private ProgressButton progressButton;

	@Override
	protected void setLoading(boolean loading) {
		// Loading state is shown on the button's spinner instead of the base activity's default.
		progressButton.setRefreshing(loading);
	}

	@Override
	public String getGAScreenName() {
		return "Device Setup Error Wi-Fi Credentials";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleIntent(getIntent());

		setContentView(R.layout.activity_device_setup_error_incorrect_credentials);
		progressButton = (ProgressButton) findViewById(R.id.progress_button);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to this running instance is handled the same way as the first
		// one.
		handleIntent(intent);
	}
}
