/*
 * Success screen that keeps tracking setup state in the background and decides where to go when
 * the user leaves. onCreate requires a setup-info extra with Wi-Fi set, registers a local receiver
 * and asks for the current state to be resent. Each state broadcast only records the state and,
 * for state 4, the exception. handleClose runs from the action view, back press and the up button.
 * It routes a recorded or launch-time exception to an error screen, sends states 2 and 3 back to
 * the seek screen with the setup info, and otherwise goes home. The receiver is unregistered in
 * onDestroy.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import util.NullChecks;
import util.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.CertificateTrustException;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.BaseActivity;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public final class DeviceSetupSuccessActivity extends BaseActivity {

    /**
     * Non-null with Wi-Fi set once onCreate returns, because onCreate throws otherwise.
     */
    private DeviceSetupService.DeviceSetupInfo setupInfo;
    /**
     * Starts at 0, meaning no state received yet; the receiver also falls back to 0 when the extra
     * is missing.
     */
    private int setupState;
    /**
     * Set only on state 4 and not cleared by later states, so a recorded failure still decides
     * routing in handleClose.
     */
    private Exception lastException;
    private LocalBroadcastManager broadcastManager;
    private final SuccessStateReceiver stateReceiver = new SuccessStateReceiver();

    private void handleClose() {
        // The launching intent's exception is used only when no state-4 broadcast has supplied
        // one.
        Exception exception = lastException != null ? lastException : (Exception) getIntent().getSerializableExtra("EXTRA_EXCEPTION");

        // Same routing as the seek screen. For example, a DeviceUnavailableException caused by an
        // SSLHandshakeException whose cause is an SSLProtocolException opens the SSL-failure
        // screen. Other handshake causes fall through to the reach-failure screen.
        if (exception instanceof DeviceSetupService.DeviceNotFoundException
                || exception instanceof DeviceSetupService.DeviceUnavailableException) {
            Throwable cause = exception.getCause();
            if( cause instanceof SSLHandshakeException) {
                Throwable secondCause = cause.getCause();
                if( secondCause instanceof CertificateTrustException) {
                    startActivity(new Intent(this, DeviceSetupClientCertificateTrustFailActivity.class));
                    finish();
                    return;
                } else if( secondCause instanceof SSLProtocolException) {
                    startActivity(new Intent(this, DeviceSetupClientSSLFailActivity.class));
                    finish();
                    return;
                }
            }
            startActivity(new Intent(this, DeviceSetupClientReachFailActivity.class));
            finish();
            return;
        } else if (exception instanceof DeviceSetupService.ConnectToWifiException) {
            startActivity(new Intent(this, DeviceSetupClientWifiFailActivity.class));
            finish();
            return;
        }
        // No state received is treated as finished (5), which leads home.
        if (setupState == 0) {
            setupState = 5;
        }
        // States 2 and 3 mean setup is still in progress, so the user returns to the waiting
        // screen. For example, state 3 opens the seek screen carrying setupInfo. Any other state
        // ends at home.
        switch (setupState) {
            case 2:
            case 3: {
                // Start DeviceSetupSeekActivity
                Intent intent = new Intent(this, DeviceSetupSeekActivity.class);
                intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO", setupInfo);
                startActivity(intent);
                finish();
                return;
            }
        }
        navigateToHome();
    }

    /**
     * Only records the state; navigation waits until the user closes the screen.
     */
    void onSetupStateChanged(int newState, Exception exception) {
        setupState = newState;
        if (newState == 4) {
            lastException = exception;
        }
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Success";
    }


    @Override
    public void onBackPressed() {
        handleClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setupInfo = intent.getParcelableExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO");

        // The screen cannot route back to the seek screen without setup info, so a missing extra
        // or one without Wi-Fi fails fast.
        if (setupInfo == null) {
            throw new IllegalArgumentException("EXTRA_DEVICE_SETUP_INFO is null or not passed");
        } else if (setupInfo.getWifi() == null) {
            throw new IllegalArgumentException("DeviceWifiListItem should be set");
        }

        setContentView(R.layout.activity_device_setup_success);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the resend request so the replayed state is received here.
        broadcastManager.registerReceiver(stateReceiver, stateReceiver.filter);
        broadcastManager.sendBroadcast(new Intent("DeviceSetupService.action.ACTION_RESEND_STATE"));

        ((View) NullChecks.requireNonNull(findViewById(R.id.actionView))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClose();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like the close action.
                handleClose();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean shouldSSDPListen() {
        return false;
    }

    private final class SuccessStateReceiver extends BroadcastReceiver {

        final IntentFilter filter;

        SuccessStateReceiver() {
            filter = new IntentFilter();
            filter.addAction("DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED": {
                    // Defaults to 0 here, which handleClose later treats as state 5.
                    int state = intent.getIntExtra("EXTRA_SETUP_STATE", 0);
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
