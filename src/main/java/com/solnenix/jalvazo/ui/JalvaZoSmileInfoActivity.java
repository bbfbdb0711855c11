/*
 * Screen with a single image button that opens a fixed store listing address in a browser through
 * BrowserHelper.
 */
package com.solnenix.jalvazo.ui;

import app.util.BrowserHelper;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.solnenix.jalvazo.R;

public class JalvaZoSmileInfoActivity extends BaseActivity {

	@Override
	public String getGAScreenName() {
		return "JalvaZo Smile";
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.action_jalvazo_smile);
		bindInfoButton();
	}

	private void bindInfoButton() {
		// Uses the button from the layout set just before, so this must run after setContentView.
		ImageButton button = (ImageButton) findViewById(R.id.button_view_on_store);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchStoreListing();
			}
		});
	}

	private void launchStoreListing() {
		final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.companion");
		BrowserHelper.openUri(this, uri);
	}
}
