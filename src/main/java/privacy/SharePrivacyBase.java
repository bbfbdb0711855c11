/*
 * Base activity for the privacy consent steps. onCreate restores the device name and a
 * DevicePrivacy object and registers a local receiver for the update result. Subclasses implement
 * the click handlers and decide when to call finishScreen, and the receiver dispatches the result
 * to onUpdated or onUpdateFailed. The receiver stays registered from onCreate to onDestroy, so a
 * result that arrives while the screen is in the background still reaches it.
 */
package privacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.ConfirmedDevicePrivacy;
import com.solnenix.jalvazo.model.device.DevicePrivacy;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.ui.WebPageOpenActivity;

/**
 * Base for the privacy consent screens. It carries the device name and the privacy object from
 * screen to screen, routes the agree, disagree and agreement-text clicks, and sends the privacy to
 * the device in finishScreen. The outcome arrives in onUpdated or onUpdateFailed.
 */
public abstract class SharePrivacyBase extends BaseDeviceActivity implements View.OnClickListener {

    /**
     * The launch intent survives recreation, so the device name is read again from it and not
     * saved separately.
     */
    private static final String EXTRA_DEVICE_NAME = "SharePrivacyBase.EXTRA_DEVICE_NAME";
    /**
     * The same key serves both the launch extra and the saved instance state.
     */
    private static final String EXTRA_DEVICE_PRIVACY = "SharePrivacyBase.EXTRA_DEVICE_PRIVACY";

    private String deviceName;
    /**
     * Null when neither the saved state nor the intent carries one; finishScreen wraps it as it
     * is.
     */
    private DevicePrivacy devicePrivacy;
    private LocalBroadcastManager broadcastManager;

    /**
     * The receiver does not check which screen or device a broadcast is for; every instance
     * registered at that moment handles it.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exception extra marks the update as failed.
            Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (exception != null) {
                onUpdateFailed(exception);
            } else {
                // Without an exception the broadcast counts as a success; if the confirmed privacy
                // extra is missing, onUpdated receives null.
                onUpdated((ConfirmedDevicePrivacy) intent.getParcelableExtra("EXTRA_DEVICE_PRIVACY_UPDATE_OBJECT"));
            }
        }
    };

    protected abstract void onAgree();

    protected abstract void onDisagree();

    protected abstract void onAgreementClicked();

    protected abstract void onUpdateFailed(Exception exception);

    /**
     * The device confirmed the privacy. This screen is done; subclasses navigate on.
     */
    protected void onUpdated(final ConfirmedDevicePrivacy result) {
        // Because closing happens here, a subclass override that skips super keeps the screen
        // open.
        finish();
    }

    protected final String getDeviceName() {
        return deviceName;
    }

    protected final DevicePrivacy getDevicePrivacy() {
        return devicePrivacy;
    }

    /**
     * Sends the current privacy object to the device. Nothing is sent until the account and the
     * device are loaded.
     */
    protected final void finishScreen() {
        final AccountVO account = getAccountVO();
        final DeviceVO device = getDevice();
        // When either value is missing, no request is made and this method triggers neither
        // callback.
        if (account != null && device != null) {
            // A new ConfirmedDevicePrivacy is built from the current object on each call, so the
            // latest agree or disagree change is what gets sent.
            DeviceSettingsService.updatePrivacy(this, "SharePrivacyBase.SERVICE_TAG_UPDATE_PRIVACY",
                    account, device, new ConfirmedDevicePrivacy(devicePrivacy));
        }
    }

    protected final void openUrl(final String url) {
        WebPageOpenActivity.startForUrl(this, url);
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // Clicks on any other view are ignored.
        if (id == R.id.button_agree) {
            onAgree();
        } else if (id == R.id.button_disagree) {
            onDisagree();
        } else if (id == R.id.binary_text_agreement) {
            onAgreementClicked();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // The privacy object is changed by the agree and disagree clicks, so a saved copy wins
        // over the launch extra.
        if (savedInstanceState != null) {
            devicePrivacy = savedInstanceState.getParcelable(EXTRA_DEVICE_PRIVACY);
        } else {
            devicePrivacy = getIntent().getParcelableExtra(EXTRA_DEVICE_PRIVACY);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and removed in onDestroy, so results are delivered for the whole life of
        // the activity.
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("ACTION_DEVICE_PRIVACY_UPDATE_FINISHED"));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The possibly changed object is saved so that onCreate prefers it over the launch extra
        // after recreation.
        outState.putParcelable(EXTRA_DEVICE_PRIVACY, devicePrivacy);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the registration made in onCreate, so a destroyed activity no longer
        // receives results.
        broadcastManager.unregisterReceiver(updateReceiver);
    }
}
