/*
 * Shows the crash-report consent screen for one device and writes the answer into the
 * DevicePrivacy held by SharePrivacyBase. Both agree and disagree set autoSendCrash and then call
 * finishScreen, unlike the analytics screen, which moves on directly after agreeing. Once an
 * update is confirmed, onUpdated opens the device widgets screen in a new task whatever the
 * confirmed value is.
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

public class ShareCrashesActivity extends SharePrivacyBase {
    /**
     * Uses the same extra keys as ShareAnalyticsActivity.newIntent, so the analytics screen can
     * pass its values straight through.
     */
    public static Intent newIntent(final Context context, final long deviceId, final String deviceName, final DevicePrivacy devicePrivacy) {
        Intent intent = new Intent(context, ShareCrashesActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("SharePrivacyBase.EXTRA_DEVICE_NAME", deviceName);
        intent.putExtra("SharePrivacyBase.EXTRA_DEVICE_PRIVACY", devicePrivacy);
        return intent;
    }

    public static void launch(final Context context, final long deviceId, final String deviceName, final DevicePrivacy devicePrivacy) {
        context.startActivity(newIntent(context, deviceId, deviceName, devicePrivacy));
    }

    @Override
    protected void onDisagree() {
        getDevicePrivacy().setAutoSendCrash(false);
        finishScreen();
    }

    @Override
    protected void onAgree() {
        getDevicePrivacy().setAutoSendCrash(true);
        finishScreen();
    }

    @Override
    protected void onUpdateFailed(final Exception exception) {
        Logger.log("ShareCrashesActivity", "Failed to update pricacy with exception" + exception.getLocalizedMessage());
    }

    /**
     * The confirmed result goes to the base class but is not inspected here, so both answers lead
     * to the same screen.
     */
    @Override
    protected void onUpdated(final ConfirmedDevicePrivacy result) {
        super.onUpdated(result);
        DeviceWidgetsActivity.startNewTask(this, getLocalDeviceId(), getDeviceName());
    }

    @Override
    public String getGAScreenName() {
        return "Share Crashes";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_crashes);

        findViewById(R.id.button_agree).setOnClickListener(this);
        findViewById(R.id.button_disagree).setOnClickListener(this);
        findViewById(R.id.binary_text_agreement).setOnClickListener(this);
    }

    @Override
    protected void onAgreementClicked() {
        // Opens the crash agreement's text URL, not the stats agreement used by the analytics
        // screen.
        openUrl(getDevicePrivacy().getCrashAgreement().getTextUrl());
    }
}
