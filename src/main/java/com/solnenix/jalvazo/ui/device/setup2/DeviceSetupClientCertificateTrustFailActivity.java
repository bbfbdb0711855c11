/*
 * Setup error screen for a client certificate trust failure that fills two texts and offers
 * support topics. The first text names the device layout with a capital first letter; in the
 * second, the support link inside the message becomes a clickable span that opens the support
 * helper. A cursor loader for the current account's device list feeds topics into the helper,
 * which is registered for lifecycle callbacks in onCreate and unregistered in onDestroy along with
 * the loader.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import app.util.LoaderUtils;
import settings.AppSettings;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.SupportHelper;
import com.solnenix.jalvazo.ui.DeviceListLoader;
import com.solnenix.jalvazo.utils.DeviceUtils;

public final class DeviceSetupClientCertificateTrustFailActivity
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
		switch( loader.getId() ) {
			case R.id.loader_device_support:
				supportHelper.setTopicsFromCursor(list);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }

	@Override
	public String getGAScreenName() {
		return "Device Setup Error Client SSL Trust";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerLifecycleCallbacks(supportHelper);

		setContentView(R.layout.activity_device_setup_error_certificate_trust);

		Resources res = getResources();
		String layoutLabel = DeviceUtils.getLayoutLabel(res);
		// Capitalises only the first letter, so "abc" becomes "Abc"; substring(0, 1) needs a
		// non-empty label.
		String uppercasedLayoutLabel = layoutLabel.substring(0, 1).toUpperCase() + layoutLabel.substring(1);
		TextView t1 = (TextView) findViewById(R.id.text_1);
		t1.setText(res.getString(R.string.text_layout_flip, uppercasedLayoutLabel));

		String link = res.getString(R.string.link_jalvazo);
		String text = res.getString(R.string.text_call_support, link);
		Spannable spannable = new SpannableString(text);
		// Finds the last occurrence of the link; if the message lacks it, the text is shown
		// without a span.
		int beginning = text.lastIndexOf(link);
		if( beginning != -1 ) {
			spannable.setSpan(new URLSpan("http://device-maker.example") {
				@Override
				public void onClick(View widget) {
					// Overriding onClick replaces URLSpan's default of opening its URL, so a click
					// opens the support helper and the URL is never opened.
					supportHelper.setConfirmationAndShow(false);
				}
			}, beginning, beginning + link.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		TextView t2 = (TextView) findViewById(R.id.text_2);
		t2.setText(spannable);
		// Without LinkMovementMethod the TextView would not pass clicks to the span.
		t2.setMovementMethod(LinkMovementMethod.getInstance());

		LoaderUtils.initLoader(getLoaderManager(), R.id.loader_device_support, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch( id ) {
			case R.id.loader_device_support:
				loader = new DeviceListLoader(this, AppSettings.getInstance(this).getAccount());
				break;
		}
		return loader;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLifecycleCallbacks(supportHelper);
		LoaderUtils.destroyLoaderIfExists(getLoaderManager(), R.id.loader_device_support);
	}
}
