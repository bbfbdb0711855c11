/*
 * Hosts DeviceScreensaverFragment for the display settings and hands the latest DeviceInfo back to
 * the caller. onDeviceInfoChanged stores each reported info. Back and the home button both call
 * returnResult, which adds the info to the current intent, sets RESULT_OK and finishes.
 * Screensaver info carried by a starting or new intent is forwarded to the hosted fragment when it
 * implements ScreensaverInfoHandler.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import devicesettings.BaseDeviceSettingsActivity;

public final class DeviceSettingsDisplayActivity extends BaseDeviceSettingsActivity implements OnDeviceInfoChangedListener {

    private DeviceInfo deviceInfo;

    interface ScreensaverInfoHandler {
        void setScreensaverInfo(DeviceInfoScreensaver info);
    }

    @Override
    public String getGAScreenName() {
        return "Device Settings Display";
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    protected Class getFragmentClass() {
        return DeviceScreensaverFragment.class;
    }

    @Override
    protected Bundle createFragmentArguments(AccountVO account, DeviceVO device) {
        return BaseDeviceSettingsFragment.createArguments(account, device);
    }

    private void returnResult() {
        // If no change was reported, deviceInfo is null and the result extra holds null.
        setResult(RESULT_OK, getIntent().putExtra("EXTRA_DEVICE_INFO", deviceInfo));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            returnResult();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Launching through the fragment sends the result to that fragment's onActivityResult with the
     * given request code.
     */
    public static void start(Fragment from, long deviceId, int requestCode) {
        Intent starter = new Intent(from.getActivity(), DeviceSettingsDisplayActivity.class);
        starter.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        from.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes returnResult attach its extra to the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo info) {
        deviceInfo = info;

    }

    private void handleIntent(Intent intent) {
        DeviceInfoScreensaver screensaver = intent.getParcelableExtra("EXTRA_SCREENSAVER_INFO");
        if (screensaver != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            // A fragment that does not implement the handler is left alone, and the screensaver
            // info is ignored.
            if (fragment instanceof ScreensaverInfoHandler) {
                ((ScreensaverInfoHandler) fragment).setScreensaverInfo(screensaver);
            }
        }
    }
}
