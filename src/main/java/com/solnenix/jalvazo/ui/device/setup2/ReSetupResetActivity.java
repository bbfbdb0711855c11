/*
 * Screen shown during re-setup for a device that was reset. Its setup button restarts from the
 * setup intro screen in a fresh task.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnenix.jalvazo.ui.BaseActivity;

import com.solnenix.jalvazo.R;

public final class ReSetupResetActivity extends BaseActivity {

    @Override
    public String getGAScreenName() {
        return "Device Re-Setup Device Reset";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetup_reset);
    }

    public void onSetupClick(final View view) {
        Intent setupIntent = new Intent(this, DeviceSetupIntroActivity.class);
        // Clears the existing task so the intro screen becomes its only activity.
        setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(setupIntent);
    }
}
