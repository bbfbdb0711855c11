/*
 * Invisible routing activity. A stored account id of -1 sends the user to the welcome screen; any
 * other id opens the device list. A "url" extra, if present, is also passed to StoreLauncher, and
 * then the activity finishes.
 */
package com.solnenix.jalvazo.ui;

import app.util.StoreLauncher;
import settings.AppSettings;

import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

public final class LauncherActivity extends BaseActivity {

	@Override
	public boolean shouldSSDPListen() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super so no transition animation plays for this screen.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		String launchUrl = getIntent().getStringExtra("url");
		final AppSettings settings = AppSettings.getInstance(this);
		if (settings.getAccountId() == -1) {
			startWelcome();
		} else {
			startDeviceList();
		}

        if (launchUrl != null) {
			StoreLauncher.INSTANCE.openUrl(this, launchUrl, R.string.mark_app_name);
		}
		// Finishing right away keeps this activity out of the back stack.
		finish();
	}

	void startDeviceList() {
		startActivity(new Intent(this, DeviceListActivity.class));
	}

	@Override
	public String getGAScreenName() {
		return null;
	}

	void startWelcome() {
		startActivity(new Intent(this, WelcomeActivity.class));
	}
}
