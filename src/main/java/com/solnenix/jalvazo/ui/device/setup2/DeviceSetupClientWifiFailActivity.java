/*
 * Setup warning screen for a device on the wrong hotspot. The first text shows the capitalised
 * layout label; the second holds the label and the SSID, with the SSID styled through a
 * TextAppearanceSpan.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.text.style.TextAppearanceSpan;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.utils.DeviceUtils;

/**
 * Warning screen that names a Wi-Fi network. The SSID comes from setup info, falling back to the
 * EXTRA_JALVAZO_SSID intent extra.
 */
public final class DeviceSetupClientWifiFailActivity
		extends BaseDeviceSetupErrorActivity {

	@Override
	public String getGAScreenName() {
		return "Device Setup Warning Wrong Hotspot";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_setup_warning_client_wifi_fail);

		Resources res = getResources();
		String layoutLabel = DeviceUtils.getLayoutLabel(res);
		String uppercasedLayoutLabel = layoutLabel.substring(0, 1).toUpperCase() + layoutLabel.substring(1);
		TextView t1 = (TextView) findViewById(R.id.text_1);
		t1.setText(res.getString(R.string.text_layout_flip, uppercasedLayoutLabel));

		// The SSID starts empty, and every fallback ends in a non-null string, so the formatting
		// and isEmpty check below never see null.
		String ssid = "";
		DeviceSetupService.DeviceSetupInfo info = getSetupInfo();
		if( info != null ) {
			ssid = info.getWifi().getEssid();
		}
		// An empty SSID from setup info also falls through to the intent extra, not just a missing
		// one.
		if( TextUtils.isEmpty(ssid) ) {
			ssid = getIntent().getStringExtra("EXTRA_JALVAZO_SSID");
		}
		if( ssid == null ) {
			ssid = "";
		}

		String text2 = res.getString(R.string.text_2, uppercasedLayoutLabel, ssid);

		Spannable spannable = new SpannableString(text2);
		// An empty SSID is skipped, because lastIndexOf("") would match at the end of the text and
		// style nothing useful.
		if( !ssid.isEmpty() ) {
			// Takes the last match, so an SSID that also appears earlier in the message, for
			// example inside the layout label, is styled only where it last occurs.
			int beginning = text2.lastIndexOf(ssid);
			if( beginning != -1 ) {
				spannable.setSpan(new TextAppearanceSpan(this, R.string.text_ssid_link), beginning, beginning + ssid.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}

		TextView t2 = (TextView) findViewById(R.id.text_2);
		t2.setText(spannable);
	}
}
