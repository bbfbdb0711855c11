/*
 * Setup warning screen, reported to analytics as the isolated case, that sets its layout and fills
 * the first text with the device layout label.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.DeviceUtils;

public final class DeviceSetupClientReachFailActivity
		extends BaseDeviceSetupErrorActivity {

	@Override
	public String getGAScreenName() {
		return "Device Setup Warning Isolated";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_setup_error_client_reach_fail);

		Resources res = getResources();
		String layoutLabel = DeviceUtils.getLayoutLabel(res);
		// Capitalises only the first letter; substring(0, 1) needs a non-empty label.
		String uppercasedLayoutLabel = layoutLabel.substring(0, 1).toUpperCase() + layoutLabel.substring(1);
		TextView t1 = (TextView) findViewById(R.id.text_1);
		t1.setText(res.getString(R.string.text_layout_flip, uppercasedLayoutLabel));
	}
}
