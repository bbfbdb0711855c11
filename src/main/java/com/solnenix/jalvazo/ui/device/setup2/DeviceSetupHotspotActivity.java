/*
 * Lets the user choose a Wi-Fi network from a scan that the device runs, enter credentials, and
 * pass the choice on to the next setup screen. The connectionCallback tracks the phone's Wi-Fi
 * network with internet capability as connectedNetwork. refreshNetworks or the refresh buttons
 * then build a signed HttpRequestFactory for that network and run a WifiScanTask in the
 * background. Its result goes through populateNetworks into NetworkListAdapter, which sorts the
 * networks. Picking a network or a security type calls applySecurityType, which sets which fields
 * are visible and whether connect is enabled; every text change checks the same length rules
 * again. connect writes the choices into the DeviceSetupInfo from the intent and starts
 * DeviceSetupPerformActivity, while a State parcel carries the user's entries across activity
 * recreation.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import app.network.nsd.ConnectivityNetworkMonitor;
import app.network.nsd.NetworkConstants;
import app.network.nsd.NetworkRequestHolder;
import app.network.nsd.UrlConnector;
import app.util.DrawableUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.VersionChecks;
import app.util.ViewUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppSettings;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.client.SignedRequestFactories;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.device.DeviceWifiListItem;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.services.DeviceSetupService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.solnenix.jalvazo.ui.widget.RefreshButton;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the list of Wi-Fi networks found by the device and lets the user
 * choose a network, enter a password and continue with the setup.
 */
public final class DeviceSetupHotspotActivity extends BaseActivity implements
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, TextWatcher {


    @Override
    public String getGAScreenName() {
        // A fixed label that does not depend on the selected network or on the setup state.
        return "Device Setup Wi-Fi";
    }

    /**
     * Extras:
     */
    private static final String EXTRA_STATE = "EXTRA_STATE";
    /**
     * Fields:
     */
    private ConnectivityNetworkMonitor networkMonitor;
    /**
     * Both handlers switch to the UI thread before touching connectedNetwork or any view, so that
     * field is only written on the main thread.
     */
    private final ConnectivityNetworkMonitor.NetworkListener connectionCallback = new ConnectivityNetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkAvailable(final UrlConnector phoneNetwork) {
            super.onNetworkAvailable(phoneNetwork);
            DeviceSetupHotspotActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The network must be stored before refreshNetworks runs, because
                    // refreshNetworks falls back to animator child 0 when connectedNetwork is
                    // null.
                    connectedNetwork = phoneNetwork;

                    // refreshNetworks only scans when no result is cached yet, so a network that
                    // comes back after a successful scan does not trigger a new scan by itself;
                    // the refresh buttons always do.
                    refreshNetworks();
                }
            });
        }

        @Override
        public void onNetworkLost(UrlConnector phoneNetwork) {
            super.onNetworkLost(phoneNetwork);

            DeviceSetupHotspotActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With the network cleared, later refresh clicks show child 0 instead of
                    // scanning, and child 0 is shown right away here as well.
                    connectedNetwork = null;
                    ViewUtils.setDisplayedChildIfChanged(animator, 0);
                }
            });
        }
    };
    /**
     * Read from the intent in handleIntent and never null after it returns; bindViews, connect and
     * the adapters all dereference it, and connect fills in the chosen Wi-Fi before forwarding it.
     */
    private DeviceSetupService.DeviceSetupInfo setupInfo;
    private UrlConnector connectedNetwork;
    private ViewAnimator animator;
    private View connectButton;
    private RefreshButton refreshButton;
    private RefreshButton refreshButtonBottom;
    private Spinner networkSpinner;
    private NetworkListAdapter networkAdapter;
    private View passwordRow;
    private View hiddenSsidRow;
    private TextView hiddenSsidInput;
    private View identityRow;
    private TextView identityInput;
    private TextView passwordInput;
    private CompoundButton showPasswordCheckBox;
    private InputMethodManager imm;
    private Spinner securitySpinner;
    private boolean hiddenNetwork;
    private String securityType;
    /**
     * Restored from the bundle in onCreate; savedStateApplied makes populateNetworks apply it at
     * most once, so a later scan result does not overwrite what the user has typed since.
     */
    private State savedState;
    private boolean savedStateApplied;
    private View eapMethodContainer;
    private View hiddenSecurityRow;
    private WifiScanTask scanTask;
    /**
     * Last scan result; while it is non-null, refreshNetworks skips automatic scans and bindViews
     * can refill the list immediately.
     */
    private List scannedNetworks;

    /**
     * Must run after handleIntent because it reads setupInfo for the security adapter, the address
     * label and the network adapter. The activity is registered as TextWatcher on the SSID,
     * identity and password inputs, so afterTextChanged rechecks the connect button after every
     * edit in any of them.
     */
    public void bindViews(View view, Bundle state) {
        animator = (ViewAnimator) view.findViewById(R.id.animator);
        connectButton = view.findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        refreshButton = (RefreshButton) view.findViewById(R.id.refresh_top);
        refreshButtonBottom = (RefreshButton) view.findViewById(R.id.refresh_bottom);
        networkSpinner = (Spinner) view.findViewById(R.id.network);
        securitySpinner = (Spinner) view.findViewById(R.id.security);
        hiddenSsidInput = (TextView) view.findViewById(R.id.input_hidden_ssid);
        hiddenSsidInput.addTextChangedListener(this);
        identityInput = (TextView) view.findViewById(R.id.input_identity);
        identityInput.addTextChangedListener(this);
        hiddenSecurityRow = view.findViewById(R.id.hidden_security_container);
        eapMethodContainer = view.findViewById(R.id.eap_method_container);
        hiddenSsidRow = view.findViewById(R.id.hidden_ssid_container);
        initializeEapMethodView();
        // The list offered here has four or five entries: "WPAEnterprise" is added only when the
        // device info reports support for it.
        securitySpinner.setAdapter(new SecurityTypeAdapter(this, (setupInfo.getDeviceInfo())));
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // The security spinner only matters for the manual hidden entry; for a scanned
                // network the security comes from the scan item, so selections are ignored then.
                if (isHiddenNetwork()) {
                    applySecurityType((String) parent.getItemAtPosition(position));
                    connectButton.setEnabled(isHiddenSsidValid() && isPasswordValid());
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        TextView labelAddress = (TextView) view.findViewById(R.id.lbl_ip_mac);
        DeviceInfoWifi deviceInfoWifi = setupInfo.getDeviceInfo().getWifi();
        // Devices without a Wi-Fi info block hide the address label with INVISIBLE, which keeps
        // its space in the layout.
        if (deviceInfoWifi != null) {
            labelAddress.setText(getString(R.string.device_setup_address, deviceInfoWifi.getAddress()));
        } else {
            labelAddress.setVisibility(View.INVISIBLE);
        }
        identityRow = view.findViewById(R.id.identity_container);
        passwordRow = view.findViewById(R.id.password_container);
        passwordInput = (TextView) view.findViewById(R.id.input_password);
        showPasswordCheckBox = (CompoundButton) view.findViewById(R.id.checkBox_password);
        refreshButton.setOnClickListener(refreshClickListener);
        refreshButtonBottom.setOnClickListener(refreshClickListener);
        networkSpinner.setOnItemSelectedListener(this);
        showPasswordCheckBox.setOnCheckedChangeListener(this);
        passwordInput.addTextChangedListener(this);
        // The adapter needs setupInfo, so it is built here and not earlier; if a scan result is
        // already held, the list is filled without waiting for the next scan.
        networkAdapter = initializeNetworkAdapter();
        networkSpinner.setAdapter(networkAdapter);
        if (scannedNetworks != null) {
            populateNetworks(scannedNetworks);
        }
    }

    private void handleIntent(Intent intent) {
        // A missing extra throws IllegalArgumentException, which aborts onCreate since
        // handleIntent runs there before any view is bound.
        setupInfo = intent.getParcelableExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO");

        if (setupInfo == null) {
            throw new IllegalArgumentException("EXTRA_DEVICE_SETUP_INFO not passed");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return the new intent; only setupInfo is replaced,
        // and the adapters created in bindViews keep the values they were built with.
        setIntent(intent);

        handleIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing, the rest of setup, including the network request
        // and view binding, is skipped; onSaveInstanceState and onDestroy check for the fields
        // left null by this.
        if (isFinishing()) {
            return;
        }
        networkMonitor = new ConnectivityNetworkMonitor((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        handleIntent(getIntent());
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The saved state is only stored here; it reaches the views later, in populateNetworks,
        // once a scan result exists to select from.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getParcelable(EXTRA_STATE);
            savedStateApplied = false;
        }
        View view = createContentView(getLayoutInflater(), null, savedInstanceState);
        setContentView(view);
        bindViews(view, savedInstanceState);

        // Asks for a network with Wi-Fi transport and internet capability; connectionCallback
        // receives availability changes until it is unregistered in onDestroy.
        networkMonitor.requestNetwork(NetworkRequestHolder.builder().addTransport(NetworkConstants.wifi).addCapability(NetworkConstants.internet).build(), connectionCallback);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Keep the keyboard hidden after the state has been restored.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final State state;

        // networkSpinner is null when bindViews never ran, for example after onCreate returned
        // early because the activity was finishing.
        if (networkSpinner == null) {
            // The views haven't been initialized yet. Keep the previously saved state.
            state = savedState;
        } else {
            // Views have been initialized, so get all the data from them.
            state = new State();
            // Identity and password are trimmed when saved, so leading or trailing spaces are not
            // restored; passwordFocused is true only if the password field was both visible and
            // focused.
            state.selectedNetwork = (DeviceWifiListItem) networkSpinner.getSelectedItem();
            state.identity = identityInput.getText().toString().trim();
            state.password = passwordInput.getText().toString().trim();
            state.showPassword = showPasswordCheckBox.isChecked();
            state.passwordFocused = passwordInput.getVisibility() == View.VISIBLE && passwordInput.hasFocus();
        }

        savedInstanceState.putParcelable(EXTRA_STATE, state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // passwordInput is non-null only after bindViews, which runs after imm is assigned, so imm
        // is set whenever this branch runs.
        if (passwordInput != null) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // networkMonitor is null when onCreate returned before creating it.
        if (networkMonitor != null) {
            networkMonitor.unregisterCallback(connectionCallback);
        }
        // A cancelled AsyncTask does not get onPostExecute, so a scan that is still running cannot
        // open screens or touch views after destruction.
        cancelScanTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ping-failure broadcast is only listened for between onStart and onStop, so a failure
        // while stopped does not switch screens.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver,
                new IntentFilter("com.solnenix.jalvazo.services.DeviceSetupPingService.ACTION_PING_FAILED"));

        // Runs on every start, but scans only when a network is known and no result is cached.
        refreshNetworks();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
    }

    @Override
    public boolean shouldSSDPListen() {
        return false;
    }


    /**
     * Called when the connect button is clicked.
     */
    protected void connect() {
        // Nothing happens unless the SSID (for hidden networks) and the password pass their length
        // rules from isHiddenSsidValid and isPasswordValid.
        if (isHiddenSsidValid() && isPasswordValid()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            DeviceSetupService.DeviceSetupInfo info = setupInfo;
            final DeviceWifiListItem network = (DeviceWifiListItem) networkSpinner.getSelectedItem();

            // For a hidden entry, the typed SSID and the security picked in the spinner are
            // written into the selected list item itself, which is then stored in the setup info.
            if (network.isHidden()) {
                network.setEssid(hiddenSsidInput.getText().toString());
                if (!TextUtils.isEmpty(securityType)) {
                    network.setSecurity(securityType);
                }
            }
            info.setWifi(network);

            // Open networks set no password here, so any password already in setupInfo is left
            // unchanged.
            if (!"open".equals(securityType)) {
                info.setWifiPassword(passwordInput.getText().toString());
            }
            // Only the enterprise type sends the identity, stored as the username of the setup
            // info.
            if (securityType.equalsIgnoreCase("WPAEnterprise")) {
                info.setUsername(identityInput.getText().toString());
            }

            // The setup-started flag is set before the next screen starts; finish removes this
            // screen, so going back from the next screen does not return here.
            AppSettings.getInstance(this).setSetupStarted(true);
            Intent service = new Intent(this, DeviceSetupPerformActivity.class);
            service.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO", setupInfo);
            startActivity(service, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fade_in, R.anim.fade_out).toBundle());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen, while up navigation below also cancels the setup for the
        // setup account.
        finish();
    }

    @Override
    public void supportNavigateUp() {
        DeviceSettingsService.cancelSetup(this, setupInfo.getSetupAccount());
        finish();
    }

    /**
     * Unlike refreshNetworks, a click always rescans even when a result is cached. Any running
     * scan is cancelled first so only the new task delivers a result. The factory is created
     * before setRefreshing(true), so a CertificateException is only logged and leaves the
     * indicator off.
     */
    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (connectedNetwork != null) {
                try {
                    HttpRequestFactory rf = createHttpRequestFactory(connectedNetwork);
                    setRefreshing(true);
                    cancelScanTask();
                    executeScanTask(rf);

                } catch (CertificateException e) {
                    Logger.error("DeviceSetupHotspotActivity", "mNetworkCallback.onAvailable(): failed to create HttpRequestFactory: " + e);
                }
            } else {
                ViewUtils.setDisplayedChildIfChanged(animator, 0);
            }
        }
    };

    /**
     * Inflates without attaching to the parent; onCreate passes a null parent and adds the view
     * with setContentView.
     */
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        return layoutInflater.inflate(R.layout.device_setup_hotspot, viewGroup, false);
    }

    /**
     * The password is chosen by priority: first the setup info's password if this is the network
     * stored there, then the saved state's password if this was the saved network, else none. For
     * example, with setup info holding network A and its password, selecting B clears the field.
     * The identity comes from the setup info's username, otherwise from the saved state,
     * regardless of which network is picked.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        final DeviceWifiListItem wifiItem = (DeviceWifiListItem) parent.getItemAtPosition(position);
        final String password;
        String identity = null;

        if (wifiItem.equals(setupInfo.getWifi())) {
            password = setupInfo.getWifiPassword();
        } else if (savedState != null && wifiItem.equals(savedState.selectedNetwork)) {
            password = savedState.password;
        } else {
            password = null;
        }

        // Identity from the setup info, otherwise from the saved state
        if (setupInfo.getUsername() != null) {
            identity = setupInfo.getUsername();
        } else if (savedState != null) {
            identity = savedState.identity != null ? savedState.identity : identity;
        }

        // Clearing and then appending only when non-empty leaves the field empty for both null and
        // "" values.
        passwordInput.setText(null);
        if (!TextUtils.isEmpty(password)) {
            passwordInput.append(password);
        }

        // Prepare identity
        identityInput.setText(null);
        if (!TextUtils.isEmpty(identity)) {
            identityInput.append(identity);
        }

        // A hidden entry takes its security from the security spinner and shows the SSID and
        // security rows; a scanned network takes the type reported by the scan.
        if (wifiItem.isHidden()) {
            setHiddenNetwork(true);
            applySecurityType((String) securitySpinner.getSelectedItem());
        } else {
            setHiddenNetwork(false);
            applySecurityType(wifiItem.getSecurity());
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // Only the password is cleared; identity and security type keep their last values.
        passwordInput.setText(null);
    }

    /**
     * type must be non-null because a switch on a null String throws. Matching is case-sensitive,
     * and a string outside the listed cases changes no views but still becomes securityType, which
     * isPasswordValid then accepts for any password.
     */
    private void applySecurityType(String type) {
        securityType = type;

        switch (type) {
            case "open": {
                passwordInput.setText(null);
                // For an open hidden network the row is GONE and collapses; for an open visible
                // network it is INVISIBLE and keeps its space. The row follows the input's
                // visibility.
                passwordInput.setVisibility(hiddenNetwork ? View.GONE : View.INVISIBLE);
                passwordRow.setVisibility(passwordInput.getVisibility());
                showPasswordCheckBox.setVisibility(hiddenNetwork ? View.GONE : View.INVISIBLE);

                identityInput.setText(null);
                identityRow.setVisibility(View.GONE);
                identityInput.setVisibility(View.GONE);
                eapMethodContainer.setVisibility(View.GONE);
                // An open network needs no credentials, so the button is enabled directly; the
                // next text change rechecks it through afterTextChanged.
                connectButton.setEnabled(true);
                break;
            }
            case "WEP":
            case "WPA":
            case "WPA2": {
                identityRow.setVisibility(View.GONE);
                identityInput.setVisibility(View.GONE);

                passwordRow.setVisibility(View.VISIBLE);
                passwordInput.setVisibility(View.VISIBLE);
                passwordInput.setHint(R.string.device_setup_hotspot_hint_password);
                showPasswordCheckBox.setVisibility(View.VISIBLE);
                eapMethodContainer.setVisibility(View.GONE);
                connectButton.setEnabled(isHiddenSsidValid() && isPasswordValid());
                // Asks for the keyboard implicitly for the password row; the system may decline an
                // implicit request.
                imm.showSoftInput(passwordRow, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
            case "WPAEnterprise": {
                identityRow.setVisibility(View.VISIBLE);
                identityInput.setVisibility(View.VISIBLE);
                identityInput.setHint(R.string.device_setup_hotspot_hint_identity);
                passwordRow.setVisibility(View.VISIBLE);
                passwordInput.setVisibility(View.VISIBLE);
                passwordInput.setHint(R.string.device_setup_hotspot_hint_password_enterprise);
                showPasswordCheckBox.setVisibility(View.VISIBLE);
                eapMethodContainer.setVisibility(View.VISIBLE);
                // Enterprise also needs an identity of 3 to 32 characters, so this branch checks
                // three rules where the other secured types check two.
                connectButton.setEnabled(isHiddenSsidValid() && isPasswordValid() && isIdentityValid());
                imm.showSoftInput(identityRow, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
        updateImeOptions(type);
    }

    /**
     * With an open network nothing follows the SSID field, so its keyboard action is Done;
     * otherwise Next moves on to the credential fields.
     */
    private void updateImeOptions(String type) {
        if (type.equals("open")) {
            hiddenSsidInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            hiddenSsidInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    private void cancelScanTask() {
        // Finished tasks are left alone; cancel(true) also interrupts the background thread if the
        // request is still running.
        if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
            scanTask.cancel(true);
        }
    }

    /**
     * Scans only when a network is known and nothing is cached; without a network the first
     * animator child is shown.
     */
    private void refreshNetworks() {
        if (connectedNetwork != null) {
            if (scannedNetworks == null) {
                try {
                    HttpRequestFactory rf = createHttpRequestFactory(connectedNetwork);
                    cancelScanTask();
                    executeScanTask(rf);
                } catch (CertificateException e) {
                    Logger.error("DeviceSetupHotspotActivity", "mNetworkCallback.onAvailable(): failed to create HttpRequestFactory: " + e);
                }
            }
        } else {
            ViewUtils.setDisplayedChildIfChanged(animator, 0);
        }
    }

    private void executeScanTask(HttpRequestFactory rf) {
        // A new task object is created each time because an AsyncTask can execute only once. The
        // thread-pool executor keeps the scan from waiting behind other AsyncTasks on the default
        // serial executor.
        scanTask = new WifiScanTask(rf, setupInfo.getSetupAccount());
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The adapter is null until bindViews runs, in which case only scannedNetworks keeps the
     * result. setNetworks changes the given list in place, and that list is the same object stored
     * in scannedNetworks.
     */
    private void populateNetworks(List<DeviceWifiListItem> networks) {
        if (networkAdapter != null) {
            networkAdapter.setNetworks(networks);

            DeviceWifiListItem network = setupInfo.getWifi();
            // Select the one from the setup info
            if (network != null) {
                // A network stored in the setup info takes precedence over the saved state, and it
                // is selected again on every scan result.
                selectNetwork(network, setupInfo.getWifiPassword(), false);
                applySecurityType(network.getSecurity());
            } else {
                // The saved state is applied at most once, then stays as a fallback only for the
                // password and identity chosen in onItemSelected.
                if (!savedStateApplied && savedState != null) {
                    savedStateApplied = true;
                    showPasswordCheckBox.setChecked(savedState.showPassword);
                    selectNetwork(savedState.selectedNetwork, savedState.password, savedState.passwordFocused);

                    if (savedState.identity != null) {
                        identityInput.setText(savedState.identity);
                    }

                    if (savedState.selectedNetwork != null) {
                        applySecurityType(savedState.selectedNetwork.getSecurity());
                    }
                }
            }
            // Animator children: 0 means no phone network, 1 an empty scan result, and 2 the list
            // of networks.
            ViewUtils.setDisplayedChildIfChanged(animator, networkAdapter.isEmpty() ? 1 : 2);
        }
    }

    /**
     * Length rules by type: WEP needs at least 1 character; WPA and WPA2 need 8 to 64, so 7 fails
     * while 8 and 64 pass; WPAEnterprise needs 1 to 32; open and other strings pass. With no type
     * set yet the result is false, which keeps connect disabled.
     */
    private boolean isPasswordValid() {
        if (securityType != null) {
            int wpaPassLength = passwordInput.getText().length();

            switch (securityType) {
                case "WEP": {
                    // WEP password MUST NOT be empty
                    return wpaPassLength >= 1;
                }

                case "WPA":
                case "WPA2": {
                    return wpaPassLength >= 8 && wpaPassLength <= 64;
                }

                case "WPAEnterprise": {
                    return wpaPassLength >= 1 && wpaPassLength <= 32;
                }

                case "open":
                default: {
                    // No requirements, password may be empty or not
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isHiddenSsidValid() {
        if (isHiddenNetwork()) {
            int length = hiddenSsidInput.getText().length();
            // 1 to 32 characters, counted as Java chars; an empty SSID or a 33-character one
            // fails.
            return (length > 0 && length <= 32);
        } else {
            return true;
        }
    }

    private boolean isHiddenNetwork() {
        return hiddenNetwork;
    }

    /**
     * Requires 3 to 32 characters whenever a type is set; callers use it only for the enterprise
     * type.
     */
    private boolean isIdentityValid() {
        if (securityType != null) {
            int identityLength = identityInput.getText().length();
            return (identityLength >= 3 && identityLength <= 32);
        }
        return false;
    }

    private HttpRequestFactory createHttpRequestFactory(UrlConnector network) throws CertificateException {
        // A CertificateException goes to the callers, which log it and skip the scan.
        return SignedRequestFactories.getSignedFactory(this, network);
    }

    private void setHiddenNetwork(boolean enable) {
        hiddenNetwork = enable;
        hiddenSsidRow.setVisibility(enable ? View.VISIBLE : View.GONE);
        hiddenSecurityRow.setVisibility(enable ? View.VISIBLE : View.GONE);
        // The spinner's layout is requested again after the extra rows are shown or hidden.
        networkSpinner.requestLayout();
    }

    /**
     * Called from the scan task and the refresh click; the null checks cover calls made before
     * bindViews has assigned the buttons.
     */
    private void setRefreshing(boolean refreshing) {
        if (refreshButton != null)
            refreshButton.setRefreshing(refreshing);
        if (refreshButtonBottom != null)
            refreshButtonBottom.setRefreshing(refreshing);
    }

    private void initializeEapMethodView() {
        // The EAP spinner lives inside eapMethodContainer, which applySecurityType shows only for
        // the enterprise type.
        Spinner eapSpinner = (Spinner) eapMethodContainer.findViewById(R.id.eapmethod_spinner);
        eapSpinner.setAdapter(new EapMethodAdapter(this));
    }

    private NetworkListAdapter initializeNetworkAdapter() {
        // The last client SSID decides which network sorts to the top, and the manual hidden entry
        // is included only when VersionChecks.isInfoFirmware11 is true for the device.
        return new NetworkListAdapter(this, setupInfo.getLastConnectedClientSsid(),
                VersionChecks.isInfoFirmware11(setupInfo.getDeviceInfo()));
    }

    /**
     * Looks for the network by equals in the spinner's items; a null network or no match changes
     * nothing. The password is appended to whatever text is already in the field.
     */
    private void selectNetwork(DeviceWifiListItem network, String password, boolean setFocus) {
        // Find list position that contains given network
        int count = networkSpinner.getCount();
        for (int position = 0; position < count; position++) {
            if (network != null && network.equals(networkSpinner.getItemAtPosition(position))) {
                networkSpinner.setSelection(position);
                if (password != null) {
                    passwordInput.append(password);
                }
                if (setFocus) {
                    passwordInput.requestFocus();
                    imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Input type and transformation are changed together: checked shows plain text, unchecked
        // masks it, and both variants turn off suggestions.
        if (isChecked) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            passwordInput.setTransformationMethod(null);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * A failed ping opens the disconnected screen, clearing screens above it if it is already on
     * the stack, and closes this one; a failed scan in handleScanResult does the same.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = new Intent(DeviceSetupHotspotActivity.this, DeviceSetupDisconnectedActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    };


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs for the SSID, identity and password inputs; the identity rule is checked only when the
     * type matches "WPAEnterprise" ignoring case.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean identityValid = true;

        if (securityType != null && securityType.equalsIgnoreCase("WPAEnterprise")) {
            identityValid = isIdentityValid();
        }

        connectButton.setEnabled(isHiddenSsidValid() && isPasswordValid() && identityValid);
    }

    private final static class TitleSummaryHolder {
        TextView titleView;
        TextView summaryView;
    }

    /**
     * Holder that contains reference to every view in the wifi item
     */
    private final static class WifiItemHolder {
        View lockView;
        ImageView signalView;
        TextView ssidView;
        TextView securityView;
    }

    /**
     * The closed spinner shows a two-line cell with SSID and security, the drop-down shows a row
     * with signal icon and lock. View type 1 marks hidden entries, which show only their SSID in
     * both.
     */
    private final static class NetworkListAdapter extends ObjectListAdapter {
        /**
         * Keys are drawable resource ids; NetworkUtils.getWifiSignalIcon maps a strength to one of
         * these four ids, and each icon is tinted once in the constructor.
         */
        private final SparseArray signalIcons = new SparseArray(4);
        private final boolean includeManualEntry;
        private final DeviceWifiListItem manualEntry;
        private final String currentSsid;

        /**
         * Sorts networks in the following order:
         * 0. Hidden network is the last
         * 1. Network matching the given SSID, on top
         * 2. Networks with the highest signal strength from top to bottom
         */
        private final Comparator signalComparator = new Comparator() {

            // Hidden items go last, then an item whose SSID matches currentSsid (compared with
            // quoting handled by NetworkUtils) comes first, then stronger signals come first. For
            // example, visible networks with strengths 40 and 70 sort as 70 then 40; if both SSIDs
            // match currentSsid, the left one is reported as smaller.
            public int compareNetworks(DeviceWifiListItem lhs, DeviceWifiListItem rhs) {
                if (lhs.isHidden() && rhs.isHidden()) {
                    return 0;
                }
                if (lhs.isHidden()) {
                    return 1;
                }
                if (rhs.isHidden()) {
                    return -1;
                }

                if (NetworkUtils.equalsQuotedSsid(lhs.getEssid(), currentSsid)) {
                    return -1;
                }

                if (NetworkUtils.equalsQuotedSsid(rhs.getEssid(), currentSsid)) {
                    return 1;
                }

                if (lhs.getStrength() == rhs.getStrength()) {
                    return 0;
                } else {
                    return lhs.getStrength() > rhs.getStrength() ? -1 : 1;
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareNetworks((DeviceWifiListItem) o1, (DeviceWifiListItem) o2);
            }

        };

        /**
         * manualEntry is a hidden item labelled from a string resource; setNetworks uses equals on
         * it to avoid adding it twice.
         */
        NetworkListAdapter(Context context, String ssid, boolean includeManualEntry) {
            super(context);

            this.includeManualEntry = includeManualEntry;
            currentSsid = ssid;

            Resources resources = context.getResources();
            Resources.Theme theme = context.getTheme();
            signalIcons.put(R.drawable.ic_wi_fi_full, DrawableUtils.getTintedDrawable(resources, R.drawable.ic_wi_fi_full, theme));
            signalIcons.put(R.drawable.ic_wi_fi_3of4, DrawableUtils.getTintedDrawable(resources, R.drawable.ic_wi_fi_3of4, theme));
            signalIcons.put(R.drawable.ic_wi_fi_2of4, DrawableUtils.getTintedDrawable(resources, R.drawable.ic_wi_fi_2of4, theme));
            signalIcons.put(R.drawable.ic_wi_fi_0of4, DrawableUtils.getTintedDrawable(resources, R.drawable.ic_wi_fi_0of4, theme));

            manualEntry = new DeviceWifiListItem();
            manualEntry.setHidden(true);
            manualEntry.setEssid(context.getString(R.string.lbl_other_network_ellipses));
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Hidden entries get a drop-down row with only the SSID; all others also show security
            // text, signal icon and lock.
            if (getItemViewType(position) != 1) {
                return getSecuredItemView(position, parent);
            }
            return getHiddenItemView(position, parent);
        }

        @Override
        public int getItemViewType(int position) {
            DeviceWifiListItem network = (DeviceWifiListItem) getItem(position);

            return network.isHidden() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) != 1) {
                return getTitleSummaryView(position, parent);
            }
            return getTitleOnlyView(position, parent);
        }

        View getHiddenItemView(int position, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused; the SSID text view
            // in this row layout has the id input_hidden_ssid.
            View view = getInflater().inflate(R.layout.wi_fi_combo_item, parent, false);
            WifiItemHolder holder = new WifiItemHolder();

            holder.ssidView = (TextView) view.findViewById(R.id.input_hidden_ssid);
            view.findViewById(R.id.secure).setVisibility(View.GONE);
            view.findViewById(R.id.signal_level).setVisibility(View.GONE);
            view.findViewById(R.id.locked).setVisibility(View.GONE);
            view.setTag(holder);

            DeviceWifiListItem item = (DeviceWifiListItem) getItem(position);

            holder.ssidView.setText(item.getEssid());
            return view;
        }

        View getSecuredItemView(int position, ViewGroup parent) {
            View view = getInflater().inflate(R.layout.wi_fi_combo_item, parent, false);
            WifiItemHolder holder = new WifiItemHolder();

            holder.ssidView = (TextView) view.findViewById(R.id.input_hidden_ssid);
            holder.securityView = (TextView) view.findViewById(R.id.secure);
            holder.signalView = (ImageView) view.findViewById(R.id.signal_level);
            holder.lockView = view.findViewById(R.id.locked);
            view.setTag(holder);

            DeviceWifiListItem item = (DeviceWifiListItem) getItem(position);

            holder.ssidView.setText(item.getEssid());

            String security = item.getSecurity();

            holder.securityView.setText(NetworkUtils.getWifiSecurityStringRes(security));
            holder.signalView.setImageDrawable((Drawable) signalIcons.get(NetworkUtils.getWifiSignalIcon(item.getStrength())));
            // The lock is hidden only for "open", using INVISIBLE so the row keeps its alignment.
            holder.lockView.setVisibility("open".equals(security) ? View.INVISIBLE : View.VISIBLE);
            return view;
        }

        View getTitleOnlyView(int position, ViewGroup parent) {
            View view = getInflater().inflate(R.layout.text_cell_two_line, parent, false);
            TitleSummaryHolder holder = new TitleSummaryHolder();

            holder.titleView = (TextView) view.findViewById(android.R.id.title);
            view.findViewById(android.R.id.summary).setVisibility(View.GONE);
            view.setTag(holder);

            DeviceWifiListItem item = (DeviceWifiListItem) getItem(position);

            holder.titleView.setText(item.getEssid());

            return view;
        }

        View getTitleSummaryView(int position, ViewGroup parent) {
            View view = getInflater().inflate(R.layout.text_cell_two_line, parent, false);
            TitleSummaryHolder holder = new TitleSummaryHolder();

            holder.titleView = (TextView) view.findViewById(android.R.id.title);
            holder.summaryView = (TextView) view.findViewById(android.R.id.summary);
            view.setTag(holder);

            DeviceWifiListItem item = (DeviceWifiListItem) getItem(position);

            holder.titleView.setText(item.getEssid());
            holder.summaryView.setText(NetworkUtils.getWifiSecurityStringRes(item.getSecurity()));

            return view;
        }

        void setNetworks(List<DeviceWifiListItem> networks) {
            // The manual entry is added only once, then the list is sorted, then items with an
            // empty SSID are removed. For example, scanned [B(30), "", A(80)] with the manual
            // entry becomes [A, B, manual entry] because the empty one is dropped after sorting.
            if (includeManualEntry && !networks.contains(manualEntry))
                networks.add(manualEntry);

            Collections.sort(networks, signalComparator);

            Iterator<DeviceWifiListItem> iterator = networks.iterator();
            while (iterator.hasNext()) { // Drop networks with an empty SSID
                DeviceWifiListItem network = iterator.next();
                if (TextUtils.isEmpty(network.getEssid())) {
                    iterator.remove();
                }
            }
            // The adapter gets the same list object that the caller passed in, now sorted and
            // filtered.
            setItems(networks);
        }
    }

    private static final class EapMethodAdapter extends ObjectListAdapter {

        EapMethodAdapter(Context context) {
            super(context);
            // The only item offered is "PEAP".
            List<String> eapMethods = new ArrayList<String>() {{
                add("PEAP");
            }};

            setItems(eapMethods);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // convertView is reused when given; both simple spinner layouts must have a TextView
            // root because of the cast.
            View view = convertView;
            if (view == null) {
                view = getInflater().inflate(R.layout.simple_spinner_dropdown_item, parent, false);
            }

            String eapMethod = (String) getItem(position);
            ((TextView) view).setText(eapMethod);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getInflater().inflate(R.layout.simple_spinner_item, parent, false);
            }

            String eapMethod = (String) getItem(position);
            ((TextView) view).setText(eapMethod);
            return view;
        }
    }

    /**
     * A non-static inner class, so it reads the request factory and account given to it and writes
     * scannedNetworks and the views of the activity. The request runs on a background thread and
     * the result is handled on the main thread.
     */
    private final class WifiScanTask extends AsyncTask<Void, Void, RequestResult> {
        private final HttpRequestFactory requestFactory;
        private final AccountVO account;

        WifiScanTask(HttpRequestFactory requestFactory, AccountVO account) {
            this.requestFactory = requestFactory;
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            // The refreshing indicator is turned on before the request and turned off in
            // handleScanResult.
            setRefreshing(true);
        }

        protected RequestResult fetchNetworks(Void... params) {
            // Uses the factory bound to the connected network, the default timeout and the setup
            // account.
            return JalvaZo.Wifi.scanNetworks(getApplicationContext(), requestFactory, RequestTimeout.JALVAZO_DEFAULT, account);
        }

        protected void handleScanResult(RequestResult requestResult) {
            // A null result or a null payload is treated as losing the device: the disconnected
            // screen opens and this one finishes.
            if (requestResult == null || requestResult.result == null) {
                Intent intent = new Intent(DeviceSetupHotspotActivity.this, DeviceSetupDisconnectedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                List<DeviceWifiListItem> items = (List<DeviceWifiListItem>) requestResult.result;
                // A result equal to the cached list does not repopulate, so selection and typed
                // text stay as they are; a different list replaces the cache and refills the
                // spinner.
                if (!items.equals(scannedNetworks)) {
                    scannedNetworks = items;
                    populateNetworks(items);
                }
            }
            // Also runs after the screen switch above, so the indicator never stays on once a
            // result arrives.
            setRefreshing(false);
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            return fetchNetworks(params);
        }

        @Override
        protected void onPostExecute(RequestResult requestResult) {
            handleScanResult(requestResult);
        }
    }


    /**
     * Fields are written and read in the same order: network, password, identity, show-password
     * flag, focus flag, with booleans as 1 or 0; changing the order in one of the two methods
     * requires the same change in the other.
     */
    private final static class State implements Parcelable {
        DeviceWifiListItem selectedNetwork;
        String password;
        String identity;
        boolean showPassword;
        boolean passwordFocused;

        State() {
            // no op
        }

        State(Parcel parcel) {
            // The class loader of DeviceWifiListItem is passed so the nested parcelable can be
            // created when the state is restored.
            selectedNetwork = parcel.readParcelable(DeviceWifiListItem.class.getClassLoader());
            password = parcel.readString();
            identity = parcel.readString();
            showPassword = parcel.readInt() != 0;
            passwordFocused = parcel.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(selectedNetwork, 0);
            dest.writeString(password);
            dest.writeString(identity);
            dest.writeInt(showPassword ? 1 : 0);
            dest.writeInt(passwordFocused ? 1 : 0);
        }

        public static final Creator<State> CREATOR = new Creator<State>() {

            @Override
            public State createFromParcel(Parcel parcel) {
                return new State(parcel);
            }

            @Override
            public State[] newArray(int length) {
                return new State[length];
            }
        };
    }

    private static final class SecurityTypeAdapter extends ObjectListAdapter {

        SecurityTypeAdapter(Context context, DeviceInfo deviceInfo) {
            super(context);
            List<String> securityTypes = new ArrayList<String>();
            securityTypes.add("open");
            securityTypes.add("WEP");
            securityTypes.add("WPA");
            securityTypes.add("WPA2");
            // The enterprise option comes last and only when supported, so positions 0 to 3 are
            // the same on every device.
            if (deviceInfo.getInfo().isWPA2EnterpriseSupported()) {
                securityTypes.add("WPAEnterprise");
            }

            setItems(securityTypes);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getInflater().inflate(R.layout.simple_spinner_dropdown_item, parent, false);
            }

            String securityType = (String) getItem(position);

            ((TextView) view).setText(NetworkUtils.getWifiSecurityStringRes(securityType));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getInflater().inflate(R.layout.simple_spinner_item, parent, false);
            }

            String securityType = (String) getItem(position);

            ((TextView) view).setText(NetworkUtils.getWifiSecurityStringRes(securityType));
            return view;
        }
    }

}
