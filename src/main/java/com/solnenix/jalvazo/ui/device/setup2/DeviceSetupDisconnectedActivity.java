/*
 * Setup error screen for a disconnected device, showing the layout label in its message and
 * overriding how setup restarts.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.DeviceUtils;

public final class DeviceSetupDisconnectedActivity
		extends BaseDeviceSetupErrorActivity {

	@Override
	protected void startSetup() {
		// Restart goes to the scan screen as the root of a new task: CLEAR_TASK with NEW_TASK
		// clears every activity in the task, so back does not return to this error screen.
		Intent intent = new Intent(this, DeviceSetupScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public String getGAScreenName() {
		return "Device Setup Error Disconnected";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_setup_error_disconnected);

		TextView t2 = (TextView) findViewById(R.id.text_2);
		Resources res = getResources();
		String layoutLabel = DeviceUtils.getLayoutLabel(res);
		// The label is used as returned, without the capitalisation other setup screens apply.
		t2.setText(res.getString(R.string.text_device_disconnected, layoutLabel));
	}
}
