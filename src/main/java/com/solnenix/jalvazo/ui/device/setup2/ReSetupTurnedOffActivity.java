/*
 * Screen shown during re-setup for a device that is turned off. Got it delegates to
 * navigateToHome.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.os.Bundle;
import android.view.View;

import com.solnenix.jalvazo.ui.BaseActivity;

import com.solnenix.jalvazo.R;

public final class ReSetupTurnedOffActivity extends BaseActivity {

    @Override
    public String getGAScreenName() {
        return "Device Re-Setup Device Turned Off";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetup_turned_off);
    }

    public void onGotItClick(final View view) {
        navigateToHome();
    }
}
