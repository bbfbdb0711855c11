/*
 * Setup error screen for a client SSL failure that shows the capitalised device layout label and
 * loads support topics. A cursor loader for the current account's device list feeds the support
 * helper, which is registered for lifecycle callbacks in onCreate and unregistered in onDestroy,
 * where the loader is also destroyed.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import app.util.LoaderUtils;
import settings.AppSettings;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.SupportHelper;
import com.solnenix.jalvazo.ui.DeviceListLoader;
import com.solnenix.jalvazo.utils.DeviceUtils;

public final class DeviceSetupClientSSLFailActivity
		extends BaseDeviceSetupErrorActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Built in an instance initializer so it exists before onCreate registers it.
	 */
	private final SupportHelper supportHelper;
	{
		supportHelper = new SupportHelper();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor list) {
		// Only the SSL support loader's cursor is passed on; other loader ids are ignored.
		switch( loader.getId() ) {
			case R.id.loader_device_ssl_support:
				supportHelper.setTopicsFromCursor(list);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public String getGAScreenName() {
		return "Device Setup Error Client SSL";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerLifecycleCallbacks(supportHelper);

		setContentView(R.layout.activity_device_setup_error_client_ssl_fail);

		Resources res = getResources();
		String layoutLabel = DeviceUtils.getLayoutLabel(res);
		// Capitalises only the first letter, so "abc" becomes "Abc"; an empty label would throw.
		String uppercasedLayoutLabel = layoutLabel.substring(0, 1).toUpperCase() + layoutLabel.substring(1);
		TextView t1 = (TextView) findViewById(R.id.text_1);
		t1.setText(res.getString(R.string.text_layout_flip, uppercasedLayoutLabel));

		LoaderUtils.initLoader(getLoaderManager(), R.id.loader_device_ssl_support, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch( id ) {
			case R.id.loader_device_ssl_support:
				loader = new DeviceListLoader(this, AppSettings.getInstance(this).getAccount());
				break;
		}
		return loader;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLifecycleCallbacks(supportHelper);
		LoaderUtils.destroyLoaderIfExists(getLoaderManager(), R.id.loader_device_ssl_support);
	}
}
