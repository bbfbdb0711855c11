/*
 * Shows the analytics-sharing consent screen for one device and records the answer on the
 * DevicePrivacy held by SharePrivacyBase. Agreeing sets allowSendStats to true and goes straight
 * on to the crash-sharing screen with the same device id, name and privacy. Disagreeing sets it to
 * false and calls finishScreen. When an update is confirmed through onUpdated, the confirmed value
 * picks the next screen: the crash screen if stats are allowed, otherwise the device widgets
 * screen in a new task.
 */
package com.solnenix.jalvazo.ui.privacy;

import util.Logger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.ConfirmedDevicePrivacy;
import com.solnenix.jalvazo.model.device.DevicePrivacy;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;

import privacy.SharePrivacyBase;

public class ShareAnalyticsActivity extends SharePrivacyBase {

    private final String TAG = "ShareAnalyticsActivity";

    /**
     * ShareCrashesActivity.newIntent writes the same three extra keys, so this screen can hand its
     * device id, name and privacy straight to the crash screen.
     */
    public static Intent newIntent(final Context context, final long deviceId, final String deviceName, final DevicePrivacy devicePrivacy) {
        final Intent intent = new Intent(context, ShareAnalyticsActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("SharePrivacyBase.EXTRA_DEVICE_NAME", deviceName);
        intent.putExtra("SharePrivacyBase.EXTRA_DEVICE_PRIVACY", devicePrivacy);
        return intent;
    }

    /**
     * True continues to the crash-sharing screen with the privacy object. False goes to the device
     * widgets screen through startNewTask, carrying only the device id and name.
     */
    private void navigateAfterUpdate(final boolean isShareWithJalvaZo) {
        if (isShareWithJalvaZo) {
            ShareCrashesActivity.launch(this, getLocalDeviceId(), getDeviceName(), getDevicePrivacy());
        } else {
            DeviceWidgetsActivity.startNewTask(this, getLocalDeviceId(), getDeviceName());
        }
    }

    public static void launch(final Context context, final long deviceId, final String deviceName, final DevicePrivacy devicePrivacy) {
        context.startActivity(newIntent(context, deviceId, deviceName, devicePrivacy));
    }

    @Override
    protected void onDisagree() {
        getDevicePrivacy().setAllowSendStats(false);
        finishScreen();
    }

    @Override
    protected void onAgree() {
        getDevicePrivacy().setAllowSendStats(true);
        navigateAfterUpdate(true);
    }

    @Override
    protected void onUpdateFailed(final Exception exception) {
        Logger.log(TAG, "Failed to update pricacy with exception" + exception.getLocalizedMessage());
    }

    @Override
    protected void onUpdated(final ConfirmedDevicePrivacy result) {
        super.onUpdated(result);
        Logger.log(TAG, "Updated send analytics with result" + result);
        // A null allowSendStats counts as false, so an unset value leads to the widgets screen.
        // The null check also avoids unboxing a null Boolean.
        navigateAfterUpdate(result.getAllowSendStats() != null && result.getAllowSendStats());
    }

    @Override
    public String getGAScreenName() {
        return "Share Analytics";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_analytics);

        findViewById(R.id.button_agree).setOnClickListener(this);
        findViewById(R.id.button_disagree).setOnClickListener(this);
        // The agreement text shares the inherited click listener with both buttons, and
        // onAgreementClicked opens the stats agreement URL.
        findViewById(R.id.binary_text_agreement).setOnClickListener(this);
    }

    @Override
    protected void onAgreementClicked() {
        openUrl(getDevicePrivacy().getStatsAgreement().getTextUrl());
    }
}
