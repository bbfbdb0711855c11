/*
 * Setup intro screen whose one button opens the device scan screen with a slide animation.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.BaseActivity;

public final class DeviceSetupIntroActivity
		extends BaseActivity
		implements View.OnClickListener {

	@Override
	public String getGAScreenName() {
		return "Device Setup Intro";
	}

	@Override
	public boolean shouldSSDPListen() {
		// This screen turns off SSDP listening, which the base activity otherwise controls.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back acts like the up button, navigating to the parent, instead of just finishing.
		supportNavigateUp();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, DeviceSetupScanActivity.class);
		// Enter and exit slide animations are passed as options to startActivity.
		ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_right, R.anim.slide_out_left);
		startActivity(intent, options.toBundle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_setup_intro);

		findViewById(R.id.scan_for_devices).setOnClickListener(this);
	}
}
