/*
 * Screen shown during re-setup for a device that lost its Wi-Fi. Its setup button restarts setup
 * at the device scan screen in a fresh task, naming the device list as the parent class.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnenix.jalvazo.ui.BaseActivity;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

public final class ReSetupLostWifiActivity extends BaseActivity {

    @Override
    public String getGAScreenName() {
        return "Device Re-Setup Lost Wi-Fi";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetup_lost_wi_fi);
    }

    public void onSetupClick(final View view) {
        Intent getListIntent = new Intent(this, DeviceSetupScanActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so the scan screen becomes its root.
        getListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The scan screen receives the device list class as an extra under this key.
        getListIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS", DeviceListActivity.class);

        startActivity(getListIntent);
    }
}
