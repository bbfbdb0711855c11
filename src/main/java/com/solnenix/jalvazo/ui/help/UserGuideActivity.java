/*
 * Shows a screen whose single button opens a fixed user-guide web page through BrowserHelper, and
 * reports "User Guide" as its getGAScreenName value.
 */
package com.solnenix.jalvazo.ui.help;

import app.util.BrowserHelper;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.BaseActivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Presents the 'User Guide' activity
 */
public final class UserGuideActivity extends BaseActivity {

    private static final Uri GUIDE_URI = Uri.parse("https://www.maker.example/url/guides/sa1/user-manual");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        // The method reference routes each click to openUserGuide, which ignores the clicked view
        // and always opens the same address.
        findViewById(R.id.user_guide_button).setOnClickListener(this::openUserGuide);
    }

    @Override
    public String getGAScreenName() {
        return "User Guide";
    }

    private void openUserGuide(final View v) {
        BrowserHelper.openUrl(this, GUIDE_URI);
    }
}
