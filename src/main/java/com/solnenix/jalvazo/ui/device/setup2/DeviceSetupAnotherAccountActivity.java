/*
 * Setup error screen, reported to analytics as the wrong-account case, that only sets its layout;
 * all other behaviour comes from BaseDeviceSetupErrorActivity.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.os.Bundle;

import com.solnenix.jalvazo.R;

public final class DeviceSetupAnotherAccountActivity
		extends BaseDeviceSetupErrorActivity {

	@Override
	public String getGAScreenName() {
		return "Device Setup Error Wrong Account";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_setup_error_another_account);
	}
}
