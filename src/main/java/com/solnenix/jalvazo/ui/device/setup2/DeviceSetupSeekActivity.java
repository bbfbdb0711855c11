/*
 * Waiting screen that listens for device-setup state changes on the local broadcast bus and turns
 * a final state into navigation; it does not run setup itself. onCreate registers
 * SeekStateReceiver and then broadcasts a resend request, so the current state arrives even if it
 * changed before this screen existed. Each state intent goes from onReceive to
 * onSetupStateChanged. There, state 4 picks an error screen from the exception and its cause
 * chain, and state 5 goes home. The receiver is unregistered in onDestroy, and back and up presses
 * are swallowed, so the user cannot leave while waiting.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import util.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import settings.AppSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.CertificateTrustException;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.BaseActivity;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public final class DeviceSetupSeekActivity extends BaseActivity {

    /**
     * Stays null when onCreate returns early for a logged-out user, which is why onDestroy checks
     * it before unregistering.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Built with the activity so the exact instance registered in onCreate is the one unregistered
     * in onDestroy.
     */
    private final SeekStateReceiver stateReceiver = new SeekStateReceiver();

    /**
     * Inflates without attaching to the parent; onCreate passes a null parent and attaches the
     * result through setContentView.
     */
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_device_setup_seek, parent, false);
    }

    /**
     * Left empty: nothing in the inflated layout is bound after inflation.
     */
    public void setupViews(View layoutView, Bundle savedInstanceState) {

    }

    /**
     * Finishing screens ignore states, so a late broadcast after navigation cannot start a second
     * screen. For example, state 4 with a DeviceNotFoundException caused by an
     * SSLHandshakeException that is itself caused by a CertificateTrustException opens the
     * certificate-trust screen. States other than 4 and 5 leave this screen showing.
     */
    void onSetupStateChanged(int newState, Exception exception) {
        if( isFinishing() ) {
            return;
        }
        // state 4 reports a failure together with its exception
        if( newState == 4) {
            if( exception instanceof DeviceSetupService.DeviceNotFoundException
                    || exception instanceof DeviceSetupService.DeviceUnavailableException){
                // Only two levels of cause are inspected: the handshake failure, then whatever
                // caused it.
                Throwable cause = exception.getCause();
                if( cause instanceof SSLHandshakeException) {
                    Throwable secondCause = cause.getCause();
                    if( secondCause instanceof CertificateTrustException ) {
                        startActivity(new Intent(this, DeviceSetupClientCertificateTrustFailActivity.class));
                        finish();
                        return;
                    } else if( secondCause instanceof SSLProtocolException) {
                        startActivity(new Intent(this, DeviceSetupClientSSLFailActivity.class));
                        finish();
                        return;
                    }
                }
                // Reached when the cause is not a handshake failure, or when the handshake's own
                // cause is neither recognised type.
                startActivity(new Intent(this, DeviceSetupClientReachFailActivity.class));
                finish();
            } else if( exception instanceof DeviceSetupService.ConnectToWifiException){
                startActivity(new Intent(this, DeviceSetupClientWifiFailActivity.class));
                finish();
            } else {
                // Any other exception, including a null one (instanceof is false for null), sends
                // the user home.
                navigateToHome();
            }
        } else if( newState == 5 ){
            navigateToHome();
        }
    }

    @Override
    public String getGAScreenName() {
        return "Device Setup Post-Connecting";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( !AppSettings.getInstance(this).isLoggedIn() ){
            navigateToHome();
            return;
        }

        View layoutView = inflateLayout(getLayoutInflater(), null, savedInstanceState);

        setContentView(layoutView);

        setupViews(layoutView, savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the resend request so the replayed state has somewhere
        // to land.
        broadcastManager.registerReceiver(stateReceiver, stateReceiver.filter);
        broadcastManager.sendBroadcast(new Intent("DeviceSetupService.action.ACTION_RESEND_STATE"));

        if( !AppSettings.getInstance(this).isLoggedIn() ){
            navigateToHome();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( broadcastManager != null ) {
            broadcastManager.unregisterReceiver(stateReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up button is consumed with no action, so it cannot leave the screen mid-setup.
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Back press deliberately does nothing while waiting.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Reports false so this screen does not ask for SSDP listening.
     */
    @Override
    public boolean shouldSSDPListen() {
        return false;
    }

    private final class SeekStateReceiver extends BroadcastReceiver {

        final IntentFilter filter;

        SeekStateReceiver() {
            filter = new IntentFilter();
            filter.addAction("DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED": {
                    // A missing state extra defaults to 1, which matches neither 4 nor 5, so such
                    // an intent changes nothing.
                    int state = intent.getIntExtra("EXTRA_SETUP_STATE", 1);
                    Exception exception = (Exception)intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                    onSetupStateChanged(state, exception);
                    break;
                }
                default: {
                    // The filter registers only the state-changed action, so this branch only
                    // logs.
                    Logger.warn("DeviceSetupReceiver", "Unhandled action: " + intent.getAction());
                }
            }
        }
    }
}
