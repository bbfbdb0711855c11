/*
 * Runs a device setup on a background thread and reports its progress as local broadcasts.
 * onStartCommand passes the parcelled DeviceSetupInfo to handleSetupIntent, which checks it and
 * starts a DeviceSetupThread. That thread joins a Wi-Fi network without internet, sends the Wi-Fi
 * choice to the device, polls the device's setup status on a helper thread, confirms the setup and
 * stores the returned remote id. It then moves the phone to the chosen network and runs a second
 * helper that looks for the device on the server and over SSDP. The threads share mNetwork under
 * mLock and pass results through CountDownLatches and synchronized getters, with outcomes ending
 * in failWith.
 */
package com.solnenix.jalvazo.services;

import util.Logger;
import app.util.NetworkUtils;
import app.util.VersionChecks;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.nsd.ConnectivityNetworkMonitor;
import app.network.nsd.NetworkConstants;
import app.network.nsd.NetworkRequestHolder;
import app.network.nsd.UrlConnector;
import app.network.nsd.WifiConnector;

import settings.AppSettings;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.client.SignedRequestFactories;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceWifiListItem;
import com.solnenix.jalvazo.model.device.SetupConfirm;
import com.solnenix.jalvazo.model.device.SetupStatus;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.WebDevice;
import com.solnenix.jalvazo.upnp.SsdpDiscovery;
import com.solnenix.jalvazo.upnp.UPNPDevice;
import com.solnenix.jalvazo.utils.DeviceUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the JalvaZo device hotspot, sends the device setup information and waits for the
 * device to report its setup status. After the setup is confirmed, the phone reconnects to the
 * Wi-Fi network chosen by the user and waits for the device to appear on the server or in the
 * local network.
 * <p/>
 * State changes are sent through {@link LocalBroadcastManager} with the action
 * {@code DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED}.
 */
@SuppressWarnings("WeakerAccess")
public final class DeviceSetupService extends Service {

    private static final String TAG = "DeviceSetupService";

    /**
     * Integer extra that carries one of the STATE_ constants in every state-change broadcast.
     */
    private static final String EXTRA_SETUP_STATE = "EXTRA_SETUP_STATE";

    /**
     * Initial state.
     */
    private static final int STATE_OFF = 1;

    /**
     * Setup is running.
     */
    private static final int STATE_RUNNING = 2;

    /**
     * The device confirmed the setup and was stored; the phone reconnects to the target Wi-Fi.
     */
    private static final int STATE_REGISTERED = 3;

    /**
     * Setup ended. If it failed, the reason is passed as an exception extra.
     */
    private static final int STATE_FAILED = 4;

    /**
     * The service was destroyed.
     */
    private static final int STATE_FINISHED = 5;

    /**
     * A local broadcast with this action makes mResendReceiver send the current mState again, so a
     * receiver registered late can learn the state.
     */
    private static final String ACTION_RESEND_STATE = "DeviceSetupService.action.ACTION_RESEND_STATE";

    /**
     * The only action onStartCommand acts on; startDeviceSetup sets it together with the
     * DeviceSetupInfo extra.
     */
    private static final String ACTION_DEVICE_SETUP = "DeviceSetupService.action.ACTION_DEVICE_SETUP";

    private static final String ACTION_SETUP_STATE_CHANGED = "DeviceSetupService.action.ACTION_SETUP_STATE_CHANGED";

    /**
     * Written on the main thread in the lifecycle methods and from the setup thread in
     * markRegistered. onConnected reads it to decide which SSID the phone must stay on.
     */
    private int mState = STATE_OFF;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Kept so onDestroy can cancel the running setup; it stays null when no setup was started.
     */
    private DeviceSetupThread mSetupThread;

    /**
     * Delivered with sendBroadcastSync, so receivers get the state immediately rather than from
     * the queue. No exception extra is attached. STATE_FAILED is only broadcast by failSetup and
     * never stored in mState, so a resend reports the stored state instead.
     */
    private final BroadcastReceiver mResendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastState(mState, null, true);
        }
    };

    /**
     * Ignores a repeat request while a setup is running or registered. Otherwise it checks the
     * extra and throws from onStartCommand when the parcel is missing, the serial number is empty
     * or no Wi-Fi item was chosen, so a bad intent never starts a thread.
     */
    private void handleSetupIntent(Intent intent) {
        if (mState == STATE_RUNNING || mState == STATE_REGISTERED) {
            // A setup is already in progress
            return;
        }

        // getParcelableExtra rebuilds the object through DeviceSetupInfo.CREATOR.
        DeviceSetupInfo setupInfo = intent.getParcelableExtra(DeviceSetupInfo.EXTRA_DEVICE_SETUP_INFO);
        if (setupInfo == null) {
            throw new RuntimeException("EXTRA_DEVICE_SETUP_INFO is null or not passed");
        }

        // getDeviceInfo() and getInfo() must be non-null for this check to run at all.
        if (TextUtils.isEmpty(setupInfo.getDeviceInfo().getInfo().getDeviceSN())) {
            throw new IllegalArgumentException("Target device serial number is null or empty");
        }

        if (setupInfo.getWifi() == null) {
            throw new IllegalArgumentException("DeviceSetupInfo DeviceWifiListItem should not be null");
        }

        // Runs after validation and before the state check, so an invalid intent leaves the ping
        // service alone.
        DeviceSetupPingService.stop(this);

        // Start the setup only once
        if (mState == STATE_OFF) {
            // The state is set and broadcast before the thread is created. The thread's
            // constructor registers the Wi-Fi listener, and onConnected must already see
            // STATE_RUNNING to keep the phone on the device hotspot.
            mState = STATE_RUNNING;
            broadcastState(mState, null, false);

            // The constructor registers the Wi-Fi and connectivity helpers at once; all network
            // work begins in run().
            mSetupThread = new DeviceSetupThread(this, setupInfo);
            mSetupThread.start();
        }
    }

    /**
     * Also called with a null exception when the setup succeeds, so receivers tell success from
     * failure by whether the exception extra is there. mState is not changed here; stopSelf leads
     * to onDestroy, which then broadcasts STATE_FINISHED.
     */
    private void failSetup(Exception exception) {
        broadcastState(STATE_FAILED, exception, false);
        stopSelf();
    }

    /**
     * Called from the setup thread after the device entry is stored. STATE_REGISTERED makes
     * onConnected steer the phone to the target network instead of back to the device hotspot, and
     * makes handleSetupIntent ignore new requests.
     */
    void markRegistered() {
        mState = STATE_REGISTERED;
        broadcastState(mState, null, false);
    }

    /**
     * sync true hands the intent to receivers immediately through sendBroadcastSync; false queues
     * it with sendBroadcast. The exception goes in as a Serializable extra under a fixed key, and
     * only when it is non-null.
     */
    private void broadcastState(int state, Exception exception, boolean sync) {
        Intent intent = new Intent(ACTION_SETUP_STATE_CHANGED);
        intent.putExtra(EXTRA_SETUP_STATE, state);

        if (exception != null) {
            intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", exception);
        }

        if (sync) {
            mLocalBroadcastManager.sendBroadcastSync(intent);
        } else {
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Prepare intent to start device setup and call startService for it
     * @param context any context
     * @param setupInfo setup information like setup and account accounts and Wi-Fi credentials.
     */
    public static void startDeviceSetup(Context context, DeviceSetupInfo setupInfo) {
        Intent setupIntent = new Intent(context, DeviceSetupService.class);
        setupIntent.setAction(DeviceSetupService.ACTION_DEVICE_SETUP);
        setupIntent.putExtra(DeviceSetupInfo.EXTRA_DEVICE_SETUP_INFO, setupInfo);
        // The intent reaches onStartCommand, creating the service first if it is not running; a
        // second call during a setup is dropped by handleSetupIntent.
        context.startService(setupIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mState = STATE_OFF;

        // The resend receiver stays registered for the service's whole life and is removed in
        // onDestroy.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(mResendReceiver, new IntentFilter(ACTION_RESEND_STATE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it and an interrupted setup is not resumed.
        if (intent == null) {
            Logger.w(TAG, "onStartCommand() " + Intent.class.getSimpleName() + " is null");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Logger.w(TAG, "onStartCommand() " + Intent.class.getSimpleName() + " action is null or empty");
            return START_NOT_STICKY;
        }

        // Unknown actions are only logged; the service keeps running and whatever setup it has
        // stays untouched.
        switch (action) {
            case ACTION_DEVICE_SETUP:
                handleSetupIntent(intent);
                break;
            default: {
                Logger.w(TAG, "onStartCommand() unhandled action: " + action);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel() only sets the thread's flag and removes its listeners. The thread is not
        // interrupted or joined, so it ends at its next mFinished or service check.
        mLocalBroadcastManager.unregisterReceiver(mResendReceiver);
        if (mSetupThread != null) {
            mSetupThread.cancel();
        }
        // STATE_FINISHED goes out after any STATE_FAILED sent by failSetup, and the setup-running
        // flag in AppSettings is cleared.
        mState = STATE_FINISHED;
        broadcastState(mState, null, false);
        AppSettings.getInstance(this).setDeviceSetupRunning(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null makes bind requests get no interface.
        return null;
    }

    /**
     * Parcelable bundle of everything the setup needs. The constructor fixes the accounts, the
     * device info and the hotspot SSID. The setters fill in the chosen network, its password and
     * the username later. handleSetupIntent rejects an instance whose getWifi() is still null.
     */
    public static final class DeviceSetupInfo implements Parcelable {

        /**
         * Private key, so callers pass the bundle through startDeviceSetup.
         */
        private static final String EXTRA_DEVICE_SETUP_INFO = "com.solnenix.jalvazo.extras.EXTRA_DEVICE_SETUP_INFO";

        /**
         * Account used for the requests sent to the device itself (Wi-Fi setup, status polls and
         * confirmation).
         */
        private final AccountVO mSetupAccount;
        /**
         * Account under which the device entry is stored and searched for on the server.
         */
        private final AccountVO mAccount;
        private final DeviceInfo mDeviceInfo;
        /**
         * SSID of the device hotspot; while the setup runs, onConnected forces the phone back to
         * it whenever another SSID is reported.
         */
        private final String mDeviceSsid;
        private String mLastConnectedClientSsid;
        private DeviceWifiListItem mWifi;
        private String mWifiPassword;
        /**
         * Sent to the device only when VersionChecks.isInfoFirmware11 holds for the device info;
         * otherwise null is sent in its place.
         */
        private String mUsername;

        public DeviceSetupInfo(AccountVO setupAccount, AccountVO account, DeviceInfo deviceInfo,
                String deviceSsid, String lastConnectedClientSsid) {
            mSetupAccount = setupAccount;
            mAccount = account;
            mDeviceInfo = deviceInfo;
            mDeviceSsid = deviceSsid;
            mLastConnectedClientSsid = lastConnectedClientSsid;
        }

        public AccountVO getAccount() {
            return mAccount;
        }

        public DeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }

        public String getDeviceSsid() {
            return mDeviceSsid;
        }

        public String getLastConnectedClientSsid() {
            return mLastConnectedClientSsid;
        }

        public AccountVO getSetupAccount() {
            return mSetupAccount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DeviceSetupInfo that = (DeviceSetupInfo) o;

            // mAccount, mDeviceInfo, mDeviceSsid and mSetupAccount are dereferenced directly and
            // must be non-null here. The other four fields are compared null-safely, so null
            // equals null.
            if (!mAccount.equals(that.mAccount)) {
                return false;
            }
            if (!mDeviceInfo.equals(that.mDeviceInfo)) {
                return false;
            }
            if (!mDeviceSsid.equals(that.mDeviceSsid)) {
                return false;
            }
            if (mLastConnectedClientSsid != null
                    ? !mLastConnectedClientSsid.equals(that.mLastConnectedClientSsid)
                    : that.mLastConnectedClientSsid != null) {
                return false;
            }
            if (!mSetupAccount.equals(that.mSetupAccount)) {
                return false;
            }
            if (mWifi != null ? !mWifi.equals(that.mWifi) : that.mWifi != null) {
                return false;
            }
            if (mWifiPassword != null ? !mWifiPassword.equals(that.mWifiPassword) : that.mWifiPassword != null) {
                return false;
            }
            return mUsername != null ? mUsername.equals(that.mUsername) : that.mUsername == null;

        }

        public String getUsername() {
            return mUsername;
        }

        public DeviceWifiListItem getWifi() {
            return mWifi;
        }

        public String getWifiPassword() {
            return mWifiPassword;
        }

        @Override
        public int hashCode() {
            // Folds the same eight fields as equals with the usual factor 31, so equal objects
            // give equal hashes. The same four fields must be non-null.
            int result = mSetupAccount.hashCode();
            result = 31 * result + mAccount.hashCode();
            result = 31 * result + mDeviceInfo.hashCode();
            result = 31 * result + (mLastConnectedClientSsid != null ? mLastConnectedClientSsid.hashCode() : 0);
            result = 31 * result + mDeviceSsid.hashCode();
            result = 31 * result + (mWifi != null ? mWifi.hashCode() : 0);
            result = 31 * result + (mWifiPassword != null ? mWifiPassword.hashCode() : 0);
            result = 31 * result + (mUsername != null ? mUsername.hashCode() : 0);
            return result;
        }

        public void setLastConnectedClientSsid(String lastConnectedClientSsid) {
            mLastConnectedClientSsid = lastConnectedClientSsid;
        }

        public void setUsername(String username) {
            mUsername = username;
        }

        public void setWifi(DeviceWifiListItem wifi) {
            mWifi = wifi;
        }

        public void setWifiPassword(String wifiPassword) {
            mWifiPassword = wifiPassword;
        }

        @Override
        public String toString() {
            return "DeviceSetupInfo{" +
                    "mSetupAccount=" + mSetupAccount +
                    ", mAccount=" + mAccount +
                    ", mDeviceInfo=" + mDeviceInfo +
                    ", mLastConnectedClientSSID='" + mLastConnectedClientSsid + '\'' +
                    ", mDeviceSsid='" + mDeviceSsid + '\'' +
                    ", mWifi=" + mWifi +
                    ", mWifiPassword='" + mWifiPassword + '\'' +
                    ", mUsername='" + mUsername + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in DeviceSetupInfo(Parcel) exactly; a
            // new field has to go in at the same position in both.
            dest.writeParcelable(this.mSetupAccount, 0);
            dest.writeParcelable(this.mAccount, 0);
            dest.writeParcelable(this.mDeviceInfo, 0);
            dest.writeString(this.mDeviceSsid);
            dest.writeString(this.mLastConnectedClientSsid);
            dest.writeParcelable(this.mWifi, 0);
            dest.writeString(this.mWifiPassword);
            dest.writeString(this.mUsername);
        }

        /**
         * Used only by CREATOR; reads the fields back in the order writeToParcel wrote them.
         */
        DeviceSetupInfo(Parcel in) {
            this.mSetupAccount = in.readParcelable(AccountVO.class.getClassLoader());
            this.mAccount = in.readParcelable(AccountVO.class.getClassLoader());
            this.mDeviceInfo = in.readParcelable(DeviceInfoInfo.class.getClassLoader());
            this.mDeviceSsid = in.readString();
            this.mLastConnectedClientSsid = in.readString();
            this.mWifi = in.readParcelable(DeviceWifiListItem.class.getClassLoader());
            this.mWifiPassword = in.readString();
            this.mUsername = in.readString();
        }

        /**
         * Required by the Parcelable contract; getParcelableExtra uses it to rebuild the bundle
         * from the intent.
         */
        public static final Creator<DeviceSetupInfo> CREATOR = new Creator<DeviceSetupInfo>() {
            @Override
            public DeviceSetupInfo createFromParcel(Parcel source) {
                return new DeviceSetupInfo(source);
            }

            @Override
            public DeviceSetupInfo[] newArray(int size) {
                return new DeviceSetupInfo[size];
            }
        };
    }

    /**
     * Runs the whole setup in run() and is also the WifiConnector listener. It holds the service
     * only weakly and checks both the service and mFinished again after each long blocking step,
     * returning quietly when either shows the setup is over.
     */
    private static final class DeviceSetupThread extends Thread implements WifiConnector.WifiListener {

        private static final String LOG_TAG = "DeviceSetupThread";

        private final WeakReference<DeviceSetupService> mDeviceSetupService;
        private final DeviceSetupInfo mSetupInfo;
        private final ConnectivityNetworkMonitor mNetworkMonitor;
        private final WifiConnector mWifiConnector;
        /**
         * Guards mNetwork. The network callbacks write it, and the request code reads it and
         * builds signed factories from it while holding the lock, so onNetworkLost waits until a
         * request in progress returns.
         */
        private final Object mLock = new Object();

        /**
         * Null until onNetworkAvailable and again after onNetworkLost. Each phase checks it under
         * mLock and fails with DeviceDisconnectedException when it is null.
         */
        private UrlConnector mNetwork;
        /**
         * Replaced by every requestNetworkWith call before the request is filed, and counted down
         * in onNetworkAvailable.
         */
        private CountDownLatch mConnectToNetworkLatch;
        /**
         * Created just before the phone is asked to join the target network. onConnected on that
         * SSID, onFailed, onTimeout and onDisabled all release it.
         */
        private CountDownLatch mConnectToHotspotLatch;
        /**
         * Set by cancel() on the main thread. It is volatile because run() and both helper threads
         * poll it.
         */
        private volatile boolean mFinished;
        /**
         * Set only by onConnected once the target SSID is joined. run() clears it at start, so
         * null after the wait means the join was never confirmed.
         */
        private WifiInfo mConnectedWifiInfo;
        /**
         * Last status written by WaitForRegistrationThread; it stays null when no poll finished.
         */
        private RequestResult<SetupStatus> mSetupStatus;
        /**
         * Copied from WaitForDeviceThread in its finish(); it becomes the cause of
         * DeviceUnavailableException.
         */
        private Exception mDeviceException;
        /**
         * Both flags are written by WaitForDeviceThread.finish() before it counts down the latch,
         * and read by run() after the wait.
         */
        private volatile boolean mDeviceFound;
        private volatile boolean mDeviceStored;
        /**
         * True between bindNetwork and unbindNetwork. It tells onNetworkAvailable whether a newly
         * delivered network should be bound to the process.
         */
        private boolean mBound = false;

        private DeviceSetupThread(DeviceSetupService deviceSetupService, DeviceSetupInfo setupInfo) {
            super("DeviceSetupThread");
            mDeviceSetupService = new WeakReference<>(deviceSetupService);
            mSetupInfo = setupInfo;
            mNetworkMonitor = new ConnectivityNetworkMonitor((ConnectivityManager) deviceSetupService.getSystemService(CONNECTIVITY_SERVICE));
            mWifiConnector = new WifiConnector(deviceSetupService);
            mWifiConnector.setListener(this);
            // Registered on the thread that builds this object, before start(), so onConnected can
            // fire before run() begins.
            mWifiConnector.register();
        }

        @Override
        public void run() {
            mConnectedWifiInfo = null;
            mDeviceFound = mDeviceStored = false;

            // No network is known yet, so this only sets mBound. The actual bind happens in
            // onNetworkAvailable when the request below is met.
            bindNetwork();
            // Blocks until a Wi-Fi network is delivered that does not have to offer internet, such
            // as the device hotspot. The wait has no timeout.
            requestNetwork();

            DeviceSetupInfo setupInfo = mSetupInfo;
            DeviceWifiListItem wifi = setupInfo.getWifi();
            String networkSSID = wifi.getEssid(); // used for multiple checks

            // Checked after the blocking wait because the service may have been destroyed or the
            // setup cancelled in the meantime.
            DeviceSetupService setupService = mDeviceSetupService.get();
            if (setupService == null || mFinished) {
                return;
            }

            // Send setup information to device
            RequestResult<SetupStatus> result;
            // The request runs entirely under mLock, so mNetwork cannot be cleared while the
            // signed factory built from it is in use.
            synchronized (mLock) {
                // Check if network is still connected
                if (mNetwork == null) {
                    failWith(new DeviceDisconnectedException());
                    return;
                }

                try {
                    // When isInfoFirmware11 holds, the device gets the username, the security type
                    // and the hidden flag; otherwise those three go as null.
                    if (VersionChecks.isInfoFirmware11(setupInfo.getDeviceInfo())) {
                        JalvaZo.Setup.connectWifiSetup(
                                setupService.getApplicationContext(),
                                SignedRequestFactories.getSignedFactory(setupService, mNetwork),
                                RequestTimeout.JALVAZO_DEFAULT,
                                setupInfo.getSetupAccount(),
                                networkSSID,
                                setupInfo.getUsername(),
                                setupInfo.getWifiPassword(),
                                wifi.getSecurity(),
                                wifi.isHidden());
                    } else {
                        JalvaZo.Setup.connectWifiSetup(
                                setupService.getApplicationContext(),
                                SignedRequestFactories.getSignedFactory(setupService, mNetwork),
                                RequestTimeout.JALVAZO_DEFAULT,
                                setupInfo.getSetupAccount(), networkSSID, null,
                                setupInfo.getWifiPassword(),
                                null,
                                null);
                    }
                } catch (IOException | CertificateException e) {
                    // An HTTP 412 reply to this request becomes DeviceStatusException with code
                    // 12, the same type used for a bad polled status. Any other IOException or
                    // CertificateException is passed on unchanged.
                    if (e instanceof HttpResponseException)
                    {
                        if (((HttpResponseException) e).getStatusCode() == 412)
                        {
                            failWith(new DeviceStatusException(12));
                            return;
                        }
                    }
                    failWith(e);
                    return;
                }
            }

            if (mFinished) {
                return;
            }

            SetupStatus deviceStatus;
            // Wait until device setup completes
            {
                // A helper thread polls the status while this thread waits on the latch. The
                // helper saves each poll through setSetupResult, and the last saved poll is read
                // once the latch drops.
                CountDownLatch registrationLatch = new CountDownLatch(1);
                final AccountVO setupAccount = setupInfo.getSetupAccount();
                Thread waitForRegistrationThread = new WaitForRegistrationThread(
                        setupService, registrationLatch, setupAccount);
                waitForRegistrationThread.start();
                try {
                    // The helper counts the latch down when its loop ends, whether by a final
                    // status, a timeout, cancellation or a lost context.
                    registrationLatch.await();
                } catch (InterruptedException e) {
                    Logger.w(LOG_TAG, "registrationLatch interrupted: " + e);
                }

                // Null when no poll completed, for example when the context was gone or the setup
                // was cancelled before the first poll.
                result = getSetupResult();
                if (result == null) {
                    failWith(new DeviceDisconnectedException());
                    return;
                }

                synchronized (mLock) {
                    // Check if network is still connected
                    if (mNetwork == null) {
                        failWith(new DeviceDisconnectedException());
                        return;
                    }
                }

                // When the last saved poll failed, its exception ends the setup.
                if (result.exception != null) {
                    failWith(result.exception);
                    return;
                }

                deviceStatus = result.result;
                int deviceStatusCode = deviceStatus.getStatusCode();
                // Only status 3 lets the setup go on. Example: polls giving 2, then 0 for more
                // than 35 seconds, leave 0 as the last saved status, so the setup fails with
                // DeviceStatusException(0).
                if (deviceStatusCode != 3) {
                    failWith(new DeviceStatusException(deviceStatusCode));
                    return;
                }
            }

            setupService = mDeviceSetupService.get();
            if (setupService == null || mFinished) {
                return;
            }

            // Confirm the setup
            requestNetwork();
            // Just before this, the no-internet network is requested and awaited again, so
            // mNetwork holds the network delivered for that fresh request when the confirmation is
            // sent.
            RequestResult<SetupConfirm> confirmResponse;
            SetupConfirm confirmResult;
            synchronized (mLock) {
                // Check if network is still connected
                if (mNetwork == null) {
                    failWith(new DeviceDisconnectedException());
                    return;
                }

                // Only a CertificateException from building the signed factory or making the call
                // is caught here, and it is reported as a disconnect. A confirmation without a
                // result is handled below.
                try {
                    confirmResponse = JalvaZo.Setup.confirmSetup(
                            setupService.getApplicationContext(),
                            SignedRequestFactories.getSignedFactory(setupService, mNetwork),
                    RequestTimeout.JALVAZO_DEFAULT,
                    setupInfo.getSetupAccount());
                } catch (CertificateException e) {
                    failWith(new DeviceDisconnectedException());
                    return;
                }
            }

            confirmResult = confirmResponse.result;

            // No result or an empty remote id counts as a disconnect. The remote id is later the
            // key for finding the device on the server and over SSDP.
            if (confirmResult == null || TextUtils.isEmpty(confirmResult.getRemoteId())) {
                Logger.w(LOG_TAG, "getRemoteId() returned null. Bailing.");
                failWith(new DeviceDisconnectedException());
                return;
            }

            // Stores the serial number with the remote id under the user's account, not the setup
            // account used for the device requests.
            DeviceUtils.storeDeviceEntry(
                    setupService,
                    setupInfo.getAccount(),
                    setupInfo.getDeviceInfo().getInfo().getDeviceSN(),
                    confirmResult.getRemoteId());

            setupService.markRegistered();

            if (mFinished) {
                return;
            }

            // Reconnect the phone to the target Wi-Fi network
            String security = mSetupInfo.getWifi().getSecurity();
            // Releases any earlier waiter, then installs a new latch before connect is called, so
            // the callbacks from this attempt count down the latch this thread waits on.
            if (mConnectToHotspotLatch != null) {
                mConnectToHotspotLatch.countDown();
            }
            mConnectToHotspotLatch = new CountDownLatch(1);

            Logger.d(LOG_TAG, "Connecting to Wi-Fi network " + networkSSID);
            // A false return fails the setup at once; otherwise the outcome arrives through the
            // listener callbacks.
            if (!mWifiConnector.connect(networkSSID, security, mSetupInfo.getWifiPassword())) {
                mWifiConnector.unregister();
                Logger.w(LOG_TAG, "Failed to connect to network");
                failWith(new ConnectToWifiException(networkSSID));
                return;
            }

            try {
                // There is no timeout here. The wait ends only through onConnected on the target
                // SSID, onFailed, onTimeout or onDisabled.
                mConnectToHotspotLatch.await();
            } catch (InterruptedException e) {
                Logger.w(LOG_TAG, "mConnectToHotspotLatch interrupted: " + e);
            }

            // The listener is removed after the wait, so onConnected no longer forces reconnects
            // during the device search.
            mWifiConnector.unregister();

            // Also sets mBound to false, so networks delivered later are no longer bound to the
            // process by onNetworkAvailable.
            unbindNetwork();

            // Null means only a failure callback released the wait. On Android 10 (API Q) and
            // below this fails the setup; on newer versions the setup goes on to the device search
            // anyway.
            WifiInfo connectedWifi = getConnectedWifi();
            if (connectedWifi == null) {
                Logger.w(LOG_TAG, "Failed to connect to network");
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    failWith(new ConnectToWifiException(networkSSID));
                    return;
                }
                Logger.d(LOG_TAG, "Failed to connect to network, but continue anyway");
            }

            Logger.w(LOG_TAG, "Connected to Wi-Fi " + networkSSID);
            setupService = mDeviceSetupService.get();
            if (setupService == null || mFinished) {
                return;
            }

            // Request a Wi-Fi network with internet capability
            requestNetworkWith(true);

            // Wait for device to appear on the server or in the local network
            CountDownLatch waitForDeviceLatch = new CountDownLatch(1);
            // Just before this, a Wi-Fi network with internet is requested and awaited. Because
            // mBound is now false, its arrival only updates mNetwork.
            Thread waitForDeviceThread;

            try {
                // The helper's constructor asks ApiClientFactory for a request factory, which can
                // throw CertificateException; that is reported as a disconnect.
                waitForDeviceThread = new WaitForDeviceThread(
                        setupService, waitForDeviceLatch, confirmResult.getRemoteId(), setupInfo.getAccount());
            } catch (CertificateException e) {
                Logger.e(LOG_TAG, e);
                failWith(new DeviceDisconnectedException());
                return;
            }

            waitForDeviceThread.start();

            try {
                waitForDeviceLatch.await();
            } catch (InterruptedException e) {
                Logger.w(LOG_TAG, "waitForDeviceLatch: " + e);
            }

            // mDeviceFound means the server or SSDP reported the device. Found and stored ends as
            // success through failWith(null). Found but not stored fails with the helper's last
            // probe error wrapped in DeviceUnavailableException.
            if (mDeviceFound) {
                if (!mDeviceStored) {
                    Exception exception = getError();
                    failWith(new DeviceUnavailableException(exception));
                    return;
                }
                failWith(null);
                return;
            }

            // Check if the service was stopped
            setupService = mDeviceSetupService.get();
            // Reaching the end means the helper gave up after its 120 second window without the
            // device being seen, and the setup was not cancelled.
            if (setupService == null || mFinished) {
                return;
            }

            // Device did not appear
            failWith(new DeviceNotFoundException());
        }

        /**
         * Reports every outcome here except a quiet stop for a gone service or cancellation. It
         * unbinds first so the process is no longer tied to a setup network, then lets the service
         * broadcast STATE_FAILED and stop itself. A null exception means success, and nothing is
         * broadcast once the service is gone.
         */
        private void failWith(Exception exception) {
            unbindNetwork();
            DeviceSetupService setupService = mDeviceSetupService.get();
            if (setupService != null) {
                setupService.failSetup(exception);
            }
        }

        private void requestNetwork() {
            requestNetworkWith(false);
        }

        /**
         * Blocks the calling thread until onNetworkAvailable fires for this request, with no
         * timeout. Unregistering the old callback first lets the monitor deliver the new network
         * to the same listener. withInternet false drops the internet capability from the request
         * so a hotspot without an uplink can match.
         */
        private void requestNetworkWith(boolean withInternet) {
            // Clear previous callback so that onConnected is called with new network request
            mNetworkMonitor.unregisterCallback(mNetworkListener);

            // A new latch per request, created before the request is filed, so a countdown from an
            // earlier request cannot end this wait.
            mConnectToNetworkLatch = new CountDownLatch(1);

            NetworkRequestHolder.RequestBuilderApi builder = NetworkRequestHolder.builder();
            builder.addTransport(NetworkConstants.wifi);

            if (!withInternet) {
                builder.removeCapability(NetworkConstants.internet);
            }

            mNetworkMonitor.requestNetwork(builder.build(), mNetworkListener);

            try {
                mConnectToNetworkLatch.await();
            } catch (InterruptedException e) {
                Logger.w(LOG_TAG, "mConnectToNetworkLatch interrupted: " + e);
            }
        }

        @Override
        public void onConnected(WifiInfo wifiInfo, boolean justSelected) {
            Logger.d(LOG_TAG, "onConnectedToNetwork() "
                    + "requested:" + justSelected + " info: " + wifiInfo);

            DeviceSetupService setupService = mDeviceSetupService.get();
            if (setupService == null) {
                return;
            }

            switch (setupService.mState) {
                case STATE_RUNNING:
                    if (!NetworkUtils.equalsQuotedSsid(wifiInfo.getSSID(), mSetupInfo.getDeviceSsid())) {
                        // The hotspot is joined as an open network, so no password is passed.
                        mWifiConnector.connect(mSetupInfo.getDeviceSsid(), "open", null);
                        Logger.d(LOG_TAG, "onConnectedToNetwork() "
                                + "forcing reconnect to: " + mSetupInfo.getDeviceSsid());
                    }
                    break;
                case STATE_REGISTERED:
                    if (!NetworkUtils.equalsQuotedSsid(wifiInfo.getSSID(), mSetupInfo.getWifi().getEssid())) {
                        Logger.d(LOG_TAG, "onConnectedToNetwork() "
                                + "forcing reconnect to target SSID: " + mSetupInfo.getWifi().getEssid());
                        mWifiConnector.connect(mSetupInfo.getWifi().getEssid(),
                                mSetupInfo.getWifi().getSecurity(), mSetupInfo.getWifiPassword());
                        return;
                    }
                    setConnectedWifi(wifiInfo);
                    if (mConnectToHotspotLatch != null) {
                        mConnectToHotspotLatch.countDown();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Releases the join wait without setting mConnectedWifiInfo, so run() sees no confirmed
         * connection.
         */
        @Override
        public void onFailed() {
            Logger.w(LOG_TAG, "onAuthenticationError()");
            if (mConnectToHotspotLatch != null) {
                mConnectToHotspotLatch.countDown();
            }
        }

        /**
         * Like onFailed, this ends the join wait with mConnectedWifiInfo still null.
         */
        @Override
        public void onTimeout() {
            Logger.w(LOG_TAG, "onTimedOut()");
            if (mConnectToHotspotLatch != null) {
                mConnectToHotspotLatch.countDown();
            }
        }

        /**
         * Turning Wi-Fi off also ends the join wait, leaving mConnectedWifiInfo null.
         */
        @Override
        public void onDisabled() {
            Logger.w(LOG_TAG, "Wi-Fi disabled");
            if (mConnectToHotspotLatch != null) {
                mConnectToHotspotLatch.countDown();
            }
        }

        /**
         * Sets mBound even when mNetwork is still null; onNetworkAvailable then binds as soon as a
         * network arrives.
         */
        void bindNetwork() {
            mBound = true;
            if (mNetwork != null) {
                Logger.d(LOG_TAG, "Binding to Wi-Fi network");
                mNetworkMonitor.bindToNetwork(mNetwork);
            }
        }

        /**
         * Clears the binding whether or not one was made, and sets mBound to false so later
         * networks are not bound again.
         */
        void unbindNetwork() {
            mBound = false;
            Logger.d(LOG_TAG, "Unbinding from specific network");
            mNetworkMonitor.bindToNetwork(null);
        }

        /**
         * Synchronized on this thread object, because onConnected and the helper threads write
         * these values while run() reads them.
         */
        synchronized void setConnectedWifi(WifiInfo wifiInfo) {
            mConnectedWifiInfo = wifiInfo;
        }

        synchronized WifiInfo getConnectedWifi() {
            return mConnectedWifiInfo;
        }

        /**
         * Written after every poll by WaitForRegistrationThread; run() reads it once the
         * registration latch drops.
         */
        synchronized void setSetupResult(RequestResult<SetupStatus> setupStatus) {
            mSetupStatus = setupStatus;
        }

        synchronized RequestResult<SetupStatus> getSetupResult() {
            return mSetupStatus;
        }

        /**
         * Written by WaitForDeviceThread.finish() before its latch countdown, so run() reads the
         * final probe error.
         */
        synchronized void setError(Exception exception) {
            mDeviceException = exception;
        }

        synchronized Exception getError() {
            return mDeviceException;
        }

        /**
         * Called from onDestroy. It only sets the flag and removes both listeners; run() and the
         * helpers notice mFinished at their next check.
         */
        void cancel() {
            mFinished = true;
            mWifiConnector.unregister();
            mNetworkMonitor.unregisterCallback(mNetworkListener);
        }

        private final ConnectivityNetworkMonitor.NetworkListener mNetworkListener = new ConnectivityNetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkAvailable(UrlConnector urlConnector) {
                super.onNetworkAvailable(urlConnector);
                Logger.d(LOG_TAG, "onAvailable()");

                // Written under mLock so it never changes while a request is using it.
                synchronized (mLock) {
                    mNetwork = urlConnector;
                }

                // While mBound is true, a network that returns after a loss is bound to the
                // process again.
                if (mBound) {
                    Logger.d(LOG_TAG, "Re-binding to Wi-Fi network");
                    mNetworkMonitor.bindToNetwork(urlConnector);
                }

                // Ends the wait in requestNetworkWith; the latch may belong to a newer request
                // than the one that started this callback.
                if (mConnectToNetworkLatch != null) {
                    mConnectToNetworkLatch.countDown();
                }
            }

            @Override
            public void onNetworkLost(UrlConnector urlConnector) {
                super.onNetworkLost(urlConnector);
                Logger.d(LOG_TAG, "onLost()");
                synchronized (mLock) {
                    // Clearing mNetwork makes the next check in run() fail with
                    // DeviceDisconnectedException, and makes the pollers fall back to the
                    // authorized request factory.
                    mNetwork = null;
                }
            }
        };

        /**
         * Polls the setup status once a second and counts down the latch when it stops. Its own
         * mFinished is only set at the end; the loop watches the outer thread's flag.
         */
        private final class WaitForRegistrationThread extends Thread {

            private final WeakReference<Context> vContext;
            private final CountDownLatch vLatch;
            private final String LOG_TAG = "WaitForRegistrationThread";

            /**
             * The 35 seconds are measured two ways. One limit is time since the last poll that
             * returned a result. The other, only for status 0, is time since the last progressing
             * or final status. Example: status 2 at t=0 s and then only 0 stop at the first 0 poll
             * after t=35 s.
             */
            private final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(35);
            private final long POLL_PERIOD_MS = 1_000;
            private final AccountVO mAccount;
            private long mLastCheckTime;
            private long mLastChangeTime;
            volatile boolean mFinished;

            WaitForRegistrationThread(Context context, CountDownLatch latch, AccountVO account) {
                setName(LOG_TAG);
                vLatch = latch;
                vContext = new WeakReference<>(context);
                mAccount = account;
            }

            @Override
            public void run() {
                // Both clocks start when the thread starts, so the first timeouts count from the
                // first poll.
                mLastCheckTime = SystemClock.uptimeMillis();
                mLastChangeTime = SystemClock.uptimeMillis();

                poll:
                while (!DeviceSetupThread.this.mFinished) {
                    Context context = vContext.get();
                    if (context == null) {
                        break;
                    }

                    HttpRequestFactory requestFactory;
                    RequestResult<SetupStatus> result;
                    // Under mLock, it uses a factory signed for the current network while one
                    // exists, and the authorized default factory otherwise. A CertificateException
                    // becomes a failed RequestResult, so the loop handles it like any failed poll.
                    synchronized (mLock) {
                        try {
                            requestFactory = mNetwork != null
                                    ? SignedRequestFactories.getSignedFactory(context, mNetwork)
                                    : ApiClientFactory.getInstance(context).getAuthorizedRequestFactory();
                            result = JalvaZo.Setup.getSetupStatus(
                                    context,
                                    requestFactory,
                                    RequestTimeout.JALVAZO_DEFAULT,
                                    mAccount);
                        } catch (CertificateException e) {
                            result = new RequestResult<>(e);
                        }
                    }

                    // Save setup status result before checking for change and timeout
                    setSetupResult(result);

                    // Only polls that return a result refresh mLastCheckTime, so a run of failed
                    // polls lets the 35 second limit expire.
                    if (result.result != null) {
                        mLastCheckTime = SystemClock.uptimeMillis();

                        int deviceStatus = result.result.getStatusCode();
                        Logger.d(LOG_TAG, "Setup status: " + deviceStatus);
                        // Statuses 1 and 2 count as progress. The listed set stops polling at
                        // once. 0 stops only after 35 seconds without progress. Any other code
                        // keeps polling.
                        switch (deviceStatus) {
                            case 1:
                            case 2:
                                // Setup is still progressing
                                mLastChangeTime = mLastCheckTime;
                                break;
                            case 3:
                            case 10:
                            case 11:
                            case 12:
                            case 20:
                            case 30:
                            case 31:
                            case 32:
                                // Final status, stop polling
                                mLastChangeTime = mLastCheckTime;
                                break poll;
                            case 0:
                                if (SystemClock.uptimeMillis() - mLastChangeTime > TIMEOUT_MS) {
                                    break poll;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Failed polls end the loop here once 35 seconds pass without a result.
                    if (SystemClock.uptimeMillis() - mLastCheckTime > TIMEOUT_MS || DeviceSetupThread.this.mFinished) {
                        break;
                    }

                    try {
                        // An interrupt is only logged and the loop goes on.
                        Thread.sleep(POLL_PERIOD_MS);
                    } catch (InterruptedException e) {
                        Logger.e(LOG_TAG, e);
                    }
                }

                // The latch must be counted down on every way out of the loop, or run() waits
                // forever.
                mFinished = true;
                vLatch.countDown();
            }
        }

        /**
         * Looks for the device on the server every 2.9 seconds for up to 120 seconds and also
         * through SSDP callbacks, then probes it over HTTPS and stores it. Its own found, stored
         * and error fields are folded into the outer thread in finish().
         */
        private final class WaitForDeviceThread extends Thread  implements SsdpDiscovery.DeviceListener {

            private final String LOG_TAG = "WaitForDeviceThread";
            private final WeakReference<Context> vContext;
            private final CountDownLatch vLatch;
            private final String vRemoteId;
            private final AccountVO mAccount;
            private final SsdpDiscovery mUpnpSearch;

            /**
             * Set by searchServer and never cleared, so once the server lists the device every
             * later pass retries the probe.
             */
            private WebDevice mDevice;
            /**
             * Set by onDeviceFound2 when an SSDP reply carries the expected remote id.
             */
            private UPNPDevice mUDevice;
            private boolean mDeviceFound;
            private boolean mDeviceStored;
            private Exception mDeviceException;
            private final long POLL_PERIOD_MS = 2_900;
            private final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(120);
            /**
             * Held while SSDP discovery runs so the Wi-Fi stack hands multicast packets to the
             * app; finish() releases it.
             */
            private WifiManager.MulticastLock mMulticastLock = null;

            WaitForDeviceThread(Context context, CountDownLatch latch, String remoteId, AccountVO account) throws CertificateException{
                setName(LOG_TAG);
                vContext = new WeakReference<>(context);
                vLatch = latch;
                vRemoteId = remoteId;
                mAccount = account;
                // The SSDP search is built with the authorized request factory and reports matches
                // back through onDeviceFound2.
                mUpnpSearch = new SsdpDiscovery(ApiClientFactory.getInstance(context).getAuthorizedRequestFactory(), this);
            }

            /**
             * Keeps the first server device whose remote id matches. A failed call or no match
             * leaves mDevice as it was. The list is walked only when the call reported no
             * exception.
             */
            private void searchServer(Context context, HttpRequestFactory factory) {
                RequestResult<List<WebDevice>> result = JalvaZoWeb.Device.getDevices(context, factory, mAccount);
                if (result.exception != null) {
                    return;
                }
                List<WebDevice> devices = result.result;
                for (int i = 0; i < devices.size(); i++) {
                    WebDevice device = devices.get(i);
                    if (vRemoteId.equals(device.getRemoteId())) {
                        Logger.d(LOG_TAG, "Found device on server!");
                        mDevice = device;
                        return;
                    }
                }
            }

            /**
             * Returns null after the device was reached and stored, and the probe failure
             * otherwise, setting mDeviceFound and mDeviceStored on success. The server's internal
             * IP is probed first, then the SSDP host if it differs. With no internal IP it always
             * returns a plain Exception, even when SSDP knows a host, so the loop simply tries
             * again.
             */
            private Exception storeDevice(Context context, HttpRequestFactory factory, WebDevice device, UPNPDevice uDevice) {
                Logger.d(LOG_TAG, "storeDevice(): " + device
                                      + ", uDevice: " + (uDevice == null ? "null" : uDevice.toString()));
                String ip = device.getInternalIp();
                String host;
                if (TextUtils.isEmpty(ip)) {
                    if (uDevice != null) {
                        URL uUrl = uDevice.getUrlBase();

                        if (uUrl == null) {

                            // device.getInternalIp() returned nothing, uDevice was not null but uUrl was null

                            return new Exception();
                        }
                        host = uUrl.getHost();

                        if (TextUtils.isEmpty(host)) {

                            // device.getInternalIp() returned nothing, host string is empty

                            return new Exception();
                        }
                    } else {

                        // device.getInternalIp() returned nothing, uDevice was null

                        return new Exception();
                    }
                }
                else {
                    // First probe, at the internal IP reported by the server, with the JalvaZo
                    // timeout.
                    Logger.w(LOG_TAG, "Doing HTTPS probing 1..." + ip);

                    Exception result = DeviceUtils.tryFetchDeviceInfo(
                            context,
                            factory,
                            RequestTimeout.JALVAZO_DEFAULT,
                            mAccount,
                            ip,
                            vRemoteId);

                    // A null result from tryFetchDeviceInfo means the device answered, so it is
                    // stored under the internal IP.
                    if (result == null) {
                        mDeviceFound = true;
                        mDeviceStored = DeviceUtils.storeDevice(context, mAccount, device, ip, device.getName());
                        return null;
                    }
                    if (uDevice != null) {
                        URL uUrl = uDevice.getUrlBase();

                        if (uUrl == null) {

                            // the internal IP failed and uDevice has no URL

                            return new Exception();
                        }
                        host = uUrl.getHost();

                        // Second probe only when SSDP announces a different, non-empty host, this
                        // time with RequestTimeout.DEFAULT. Its outcome is returned whether it
                        // succeeds or not.
                        if (!(TextUtils.isEmpty(host)) && !(host.equals(ip))) {
                            // Probe the address announced over UPnP
                            Logger.d(LOG_TAG, "Doing HTTPS probing 2..." + host);

                            result = DeviceUtils.tryFetchDeviceInfo(
                                    context,
                                    factory,
                                    RequestTimeout.DEFAULT,
                                    mAccount,
                                    host,
                                    vRemoteId);

                            if (result == null) {
                                mDeviceFound = true;
                                mDeviceStored = DeviceUtils.storeDevice(context, mAccount, device, host, device.getName());
                            }
                            return result;
                        }
                        else if (!(host.isEmpty()) && host.equals(ip)) {
                            if (result instanceof CertificateException) {
                                // Accept the device if the UPnP remote id matches the server's
                                Logger.d(LOG_TAG, "CertificateException while doing HTTPS probing. Using another strategy.. " + host);
                                String remoteIdS = device.getRemoteId();
                                String uRemoteIdS = uDevice.getRemoteId();
                                if (remoteIdS.equals(uRemoteIdS)) {
                                    mDeviceFound = true;
                                    host = uDevice.getUrlBase().getHost();
                                    mDeviceStored = DeviceUtils.storeDevice(context, mAccount, device, host, device.getName());
                                    return null;
                                }
                            }
                        }
                    }
                    return result;
                }
                // Reached only when the server reported no internal IP.
                return new Exception();
            }

            /**
             * Last attempt once the loop ends without a store. It takes an address from the server
             * IP or the SSDP host, probes once and passes everything, a failed probe included, to
             * DeviceUtils.storeDeviceForced.
             */
            private void storeDeviceForced(Context context, WebDevice device, UPNPDevice uDevice) {
                if (device == null && uDevice == null) {
                    return;
                }
                Logger.d(LOG_TAG, "storeDeviceForced(): "
                                      + (device == null ? "null" : device.toString()) +  ", uDevice: "
                                      + (uDevice == null ? "null" : uDevice.toString()));
                String ip = null;
                if (device != null) {
                    ip = device.getInternalIp();
                }
                if (TextUtils.isEmpty(ip) && uDevice != null) {
                    URL uUrl = uDevice.getUrlBase();

                    if (uUrl != null) {
                        ip = uUrl.getHost();
                    }
                }
                if (ip != null) {
                    // Blocks this helper until a Wi-Fi network without the internet requirement is
                    // delivered; it replaces the outer thread's network latch.
                    requestNetwork();
                    try {
                        HttpRequestFactory factory;
                        synchronized (mLock) {
                            factory = mNetwork != null
                                    ? SignedRequestFactories.getSignedFactory(context, mNetwork)
                                    : ApiClientFactory.getInstance(context).getAuthorizedRequestFactory();
                        }

                        mDeviceException = DeviceUtils.tryFetchDeviceInfo(
                                context,
                                factory,
                                RequestTimeout.JALVAZO_DEFAULT,
                                mAccount,
                                ip,
                                vRemoteId);
                    } catch (CertificateException e) {
                        // On a certificate error mDeviceException keeps its earlier value, and
                        // that value then decides mDeviceFound.
                        Logger.e(LOG_TAG, e);
                    }
                    // When no address was found, the probe is skipped and mDeviceFound keeps its
                    // value from the loop.
                    mDeviceFound = mDeviceException == null;
                }
                mDeviceStored = DeviceUtils.storeDeviceForced(
                        context,
                        mAccount,
                        device,
                        uDevice,
                        ip,
                        mDeviceFound,
                        mDeviceException);
            }

            /**
             * Reports the device as found when either source saw it, even if no probe reached it.
             * Stored needs this helper's own found flag as well, so a forced store without a
             * successful probe counts as not stored.
             */
            private void finish() {
                if (mMulticastLock != null) {
                    Logger.d(LOG_TAG, "Releasing multicast lock");
                    mMulticastLock.release();
                    mMulticastLock = null;
                }
                DeviceSetupThread.this.mDeviceFound = mDevice != null || mUDevice != null;
                setError(mDeviceException);
                DeviceSetupThread.this.mDeviceStored = mDeviceFound && mDeviceStored;
                vLatch.countDown();
            }

            @Override
            public void run() {
                Logger.d(LOG_TAG, "Started waiting for device to appear on the network");
                // Reset at start because storeDevice and storeDeviceForced only set these flags on
                // success.
                mDeviceStored = mDeviceFound = false;

                Context context = vContext.get();
                if (context == null) {
                    finish();
                    return;
                }

                Logger.d(LOG_TAG, "Creating multicast lock");
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                mMulticastLock = manager.createMulticastLock("ssdp_multicast_lock");
                // The lock is taken before SSDP starts so the first replies are not lost.
                mMulticastLock.acquire();

                ApiClientFactory accountApiClientFactory;
                try {
                    accountApiClientFactory = ApiClientFactory.getInstance(context);
                } catch (CertificateException e) {
                    Logger.w(LOG_TAG, "Failed to get HttpRequestFactory" + e);
                    return;
                }

                Logger.d(LOG_TAG, "Starting UPNP" );
                // Discovery runs alongside the server polling; matches arrive in onDeviceFound2
                // while the loop sleeps.
                mUpnpSearch.start();
                long searchStartTime = SystemClock.uptimeMillis();
                while (!mFinished) {
                    Context localContext = vContext.get();
                    if (localContext == null) {
                        break;
                    }

                    Logger.d(LOG_TAG, "Looking for device on server");
                    // The server lookup uses the default request factory, not one tied to the
                    // current network.
                    searchServer(localContext, accountApiClientFactory.getDefaultRequestFactory());

                    // Once the server lists the device, each pass probes and tries to store it,
                    // using a factory signed for the current network when one exists and the
                    // authorized factory otherwise.
                    if (mDevice != null) {
                        HttpRequestFactory factory;
                        synchronized (mLock) {
                            if (mNetwork != null) {
                                try {
                                    factory = SignedRequestFactories.getSignedFactory(localContext, mNetwork);
                                } catch (CertificateException e) {
                                    Logger.w(LOG_TAG, "Failed to get HttpRequestFactory" + e);
                                    factory = accountApiClientFactory.getAuthorizedRequestFactory();
                                }
                            } else {
                                factory = accountApiClientFactory.getAuthorizedRequestFactory();
                            }
                        }
                        mDeviceException =  storeDevice(localContext, factory, mDevice, mUDevice);
                    }

                    // Stop once the device is stored, the timeout is reached or the setup is cancelled
                    if (mDeviceStored || SystemClock.uptimeMillis() - searchStartTime > TIMEOUT_MS
                            || mFinished) {
                        break;
                    }

                    try {
                        // Interrupts are ignored and polling goes on.
                        Thread.sleep(POLL_PERIOD_MS);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }

                Logger.d(LOG_TAG, "Stopping UPNP" );
                // Discovery stops before the forced store, so mUDevice is no longer updated after
                // this point.
                mUpnpSearch.stop();

                // Store the device anyway if it was seen on the server or via UPnP
                if (!mDeviceStored
                        && (mDevice != null || mUDevice != null)) {
                    // The forced store runs only when one of the two sources saw the device and
                    // the context still exists.
                    context = vContext.get();
                    if (context != null) {
                        storeDeviceForced(context, mDevice, mUDevice);
                    }
                }

                // Counts down the latch that run() waits on and publishes the results.
                finish();
            }

            /**
             * SSDP callback that ignores devices with another remote id. When several replies
             * match, the latest one is kept.
             */
            @Override
            public void onDeviceFound2(UPNPDevice device) {
                String remoteId = vRemoteId;
                String deviceRemoteId = device.getRemoteId();
                if (remoteId.equals(deviceRemoteId)) {
                    Logger.d(LOG_TAG, "Found device with remote id " + remoteId + " in local network!");
                    mUDevice = device;
                }
            }
        }
    }

    /**
     * The device was found but not stored; the cause is the helper's last probe error and may be
     * null.
     */
    public static final class DeviceUnavailableException extends Exception {

        DeviceUnavailableException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Used for a lost network, a missing status result, an empty confirmation and certificate
     * errors in several steps.
     */
    public static final class DeviceDisconnectedException extends Exception {

        DeviceDisconnectedException() {
        }
    }

    /**
     * The device was not seen on the server or over SSDP before the helper gave up.
     */
    public static final class DeviceNotFoundException extends Exception {

        DeviceNotFoundException() {
        }
    }

    /**
     * statusCode holds the last polled device status, or 12 when the Wi-Fi setup request got an
     * HTTP 412 reply.
     */
    public static final class DeviceStatusException extends Exception {

        public final int statusCode;

        DeviceStatusException(int statusCode) {
            super();
            this.statusCode = statusCode;
        }
    }

    /**
     * ssid is the target network the phone failed to join, either because connect returned false
     * or because no connection was confirmed.
     */
    public static final class ConnectToWifiException extends Exception {

        public final String ssid;

        ConnectToWifiException(String ssid) {
            this.ssid = ssid;
        }
    }
}
