/*
 * Waits on a running device setup and moves to the screen that fits its outcome. onCreate reads
 * the required setup info, registers a local receiver for state broadcasts and either starts the
 * setup service or, when recreated, asks for the current state again. Every broadcast goes to
 * onSetupStateChanged, which opens one follow-up screen and finishes, using the exception's type
 * and causes on failure. The receiver stays registered until onDestroy, and back and Up are
 * swallowed so the screen cannot be left mid-setup.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import util.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.CertificateTrustException;
import com.solnenix.jalvazo.model.device.SetupStatus;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.BaseActivity;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Runs the device setup: starts DeviceSetupService with the setup info and waits for its state
 * broadcasts. A registered device opens the success screen, a failure the matching error screen:
 * the device's final setup status picks one of the Wi-Fi, internet and server error screens.
 */
public final class DeviceSetupPerformActivity extends BaseActivity {

    /**
     * Required: onCreate throws when the intent lacks it; it is handed on to the success screen
     * and to the error screens opened through openError.
     */
    private DeviceSetupService.DeviceSetupInfo setupInfo;
    private LocalBroadcastManager broadcastManager;
    private final PerformStateReceiver stateReceiver = new PerformStateReceiver();

    /**
     * Ignored once finishing, so a late broadcast cannot open a second screen.
     */
    void onSetupStateChanged(int newState, Exception exception) {
        if (isFinishing()) {
            return;
        }
        // state 3: the device confirmed the setup
        if (newState == 3) {
            Intent intent = new Intent(this, DeviceSetupSuccessActivity.class);
            intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO", setupInfo);
            startActivity(intent);
            finish();
        } else if (newState == 4) {
            if (exception instanceof DeviceSetupService.DeviceNotFoundException
                    || exception instanceof DeviceSetupService.DeviceUnavailableException) {
                // Only the cause chain two levels deep is checked: an SSLHandshakeException caused
                // by CertificateTrustException or by SSLProtocolException picks a dedicated
                // screen, and every other cause, null included, ends at the reach-fail screen.
                Throwable cause = exception.getCause();
                if (cause instanceof SSLHandshakeException) {
                    Throwable secondCause = cause.getCause();
                    if (secondCause instanceof CertificateTrustException) {
                        // These client-side screens are opened without the setup info, unlike
                        // those opened through openError.
                        startActivity(new Intent(this, DeviceSetupClientCertificateTrustFailActivity.class));
                        finish();
                        return;
                    } else if (secondCause instanceof SSLProtocolException) {
                        startActivity(new Intent(this, DeviceSetupClientSSLFailActivity.class));
                        finish();
                        return;
                    }
                }
                startActivity(new Intent(this, DeviceSetupClientReachFailActivity.class));
                finish();
            } else if (exception instanceof DeviceSetupService.ConnectToWifiException) {
                startActivity(new Intent(this, DeviceSetupClientWifiFailActivity.class));
                finish();
            } else if (exception instanceof DeviceSetupService.DeviceStatusException) {
                openError(errorScreen(((DeviceSetupService.DeviceStatusException) exception).statusCode));
            } else if (exception instanceof DeviceSetupService.DeviceDisconnectedException) {
                openError(DeviceSetupDisconnectedActivity.class);
            } else {
                // A null or unrecognized exception leaves the flow for home.
                navigateToHome();
            }
        } else if (newState == 5) {
            // State 5 also goes home; any other state, such as the default 1 used when the extra
            // is missing, leaves the progress screen as it is.
            navigateToHome();
        }
    }

    /**
     * The error screen for a setup status the device ended with (SetupStatus codes). A code this
     * app does not know comes from a newer device, so the user is asked for a newer app.
     */
    static Class<?> errorScreen(int statusCode) {
        // For example, STATUS_CODE_SSL_ERROR falls through with STATUS_CODE_SERVER_ERROR to the
        // server-error screen, and the two Wi-Fi connection codes other than invalid credentials
        // share the Wi-Fi-fail screen.
        switch (statusCode) {
            case SetupStatus.STATUS_CODE_WIFI_CONNECTION_ERROR_INVALID_CREDENTIALS:
                return DeviceSetupIncorrectCredentialsActivity.class;
            case SetupStatus.STATUS_CODE_WIFI_CONNECTION_ERROR_FAILED_TO_OBTAIN_IP:
            case SetupStatus.STATUS_CODE_WIFI_CONNECTION_ERROR_UNKNOWN:
                return DeviceSetupWifiFailActivity.class;
            case SetupStatus.STATUS_CODE_NO_INTERNET:
                return DeviceSetupNoInternetActivity.class;
            case SetupStatus.STATUS_CODE_AUTH_SERVER_ERROR:
                return DeviceSetupServerRejectedActivity.class;
            case SetupStatus.STATUS_CODE_SERVER_ERROR:
            case SetupStatus.STATUS_CODE_SSL_ERROR:
                return DeviceSetupServerErrorActivity.class;
            default:
                return DeviceSetupUseNewerAppActivity.class;
        }
    }

    /**
     * Error screens take the setup info, so their try again can join the device's hotspot again.
     */
    private void openError(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO", setupInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Connecting";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupInfo = getIntent().getParcelableExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO");
        if (setupInfo == null) {
            throw new IllegalArgumentException("EXTRA_DEVICE_SETUP_INFO is null or not passed");
        }

        setContentView(R.layout.activity_device_setup_seek);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the service starts, so the first state broadcast is not missed.
        broadcastManager.registerReceiver(stateReceiver, stateReceiver.filter);
        // The service starts once; a recreated screen only asks for the current state again.
        if (savedInstanceState == null) {
            DeviceSetupService.startDeviceSetup(this, setupInfo);
        } else {
            // The activity was recreated while the service kept running, so a state it already
            // broadcast is requested again for the new receiver.
            broadcastManager.sendBroadcast(new Intent("DeviceSetupService.action.ACTION_RESEND_STATE"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only here keeps state broadcasts arriving while the screen is stopped.
        broadcastManager.unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The user cannot leave while the setup runs.
            case android.R.id.home:
                // Returning true consumes Up without navigating.
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Empty and without the super call, so back does nothing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean shouldSSDPListen() {
        // Returns false so this screen does not take part in SSDP listening.
        return false;
    }

    private final class PerformStateReceiver extends BroadcastReceiver {

        /**
         * Matches only the setup state action; any other action reaching onReceive is just logged.
         */
        final IntentFilter filter;

        PerformStateReceiver() {
            filter = new IntentFilter();
            filter.addAction("DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED": {
                    // A missing state reads as 1, which onSetupStateChanged ignores; the exception
                    // extra is null when absent.
                    int state = intent.getIntExtra("EXTRA_SETUP_STATE", 1);
                    Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                    onSetupStateChanged(state, exception);
                    break;
                }
                default: {
                    Logger.warn("DeviceSetupReceiver", "Unhandled action: " + intent.getAction());
                }
            }
        }
    }
}
