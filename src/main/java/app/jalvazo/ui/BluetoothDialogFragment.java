/*
 * Runs a cancelable dialog that gets a peripheral ready through the JalvaZo client, finds or bonds
 * the matching phone-side BluetoothDevice, and reports the outcome to a target fragment. connect()
 * is a step-wise state machine that reconnect() re-enters after each asynchronous step: enable
 * notifications (SetNotificationTask), load the device description (FetchDeviceTask), check
 * permissions and adapter state, mark the device active (RegisterDeviceTask), look for a bonded
 * device or scan by address, then bond. Each step sets a field (notificationEnabled, deviceInfo,
 * bluetoothDevice), so the next connect() call takes the following branch. Main-thread timeouts
 * bound the scan and bond waits, and broadcast receivers re-enter connect() on bond or adapter
 * changes. Results reach the target fragment only through finish().
 */
package app.jalvazo.ui;

import util.Logger;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import dialog.AlertDialogBuilder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Must be created through newInstance, which sets the target fragment that finish() reports to;
 * the dialog's own cancel button is handled here through onClick.
 */
public class BluetoothDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Argument keys shared by newInstance and handleArgs; EXTRA_BLUETOOTH_DEVICE holds a
     * DeviceInfoBluetooth, not a BluetoothDevice.
     */
    private static final String EXTRA_ACCOUNT = ".extras.EXTRA_ACCOUNT";
    private static final String EXTRA_DEVICE = ".extras.EXTRA_DEVICE";
    private static final String EXTRA_BLUETOOTH_DEVICE = ".extras.EXTRA_BLUETOOTH_DEVICE";
    private static final String EXTRA_NOTIFICATION_STATE = ".extras.EXTRA_NOTIFICATION_STATE";
    private static final String EXTRA_PHONE_UUID = ".extras.EXTRA_PHONE_UUID";
    /**
     * Passed to setTargetFragment and echoed back by finish() in onActivityResult, so the target
     * can tell this dialog's result apart.
     */
    public static final int BLUETOOTH_DIALOG_REQUEST_CODE = 1009;
    /**
     * 30 * 1000 = 30000 ms that a scan may run before scanTimeoutRunnable cancels the dialog with
     * code 1.
     */
    private static final int SCAN_TIMEOUT = 30 /*seconds*/ * 1000;
    /**
     * Also 30000 ms, counted from a successful createBond() until bondTimeoutRunnable fires,
     * unless it is cancelled first.
     */
    private static final int BOND_TIMEOUT = 30 /*seconds*/ * 1000;
    private final String tag = BluetoothDialogFragment.class.getSimpleName();

    /**
     * Set in onAttach; used by hasLocationPermission, the BLE feature check in connect() and the
     * background tasks.
     */
    private Context context;
    private AccountVO account;
    private DeviceVO device;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Server-side description of the peripheral; null until FetchDeviceTask fills it, and its
     * flags decide whether RegisterDeviceTask runs.
     */
    private DeviceInfoBluetooth deviceInfo;
    /**
     * Phone-side handle of the peripheral, set by the bonded-device lookup or the first scan
     * match; once it is set, connect() goes straight to the bond-state checks.
     */
    private BluetoothDevice bluetoothDevice;
    private String phoneUuid;
    /**
     * Overwritten by handleArgs (Bundle.getBoolean gives false for a missing key); when false, the
     * first connect() enables notifications on the server before anything else.
     */
    private boolean notificationEnabled = true;

    private BluetoothLeScannerCompat bleScanner;
    private FetchDeviceTask fetchTask;
    private RegisterDeviceTask registerTask;
    private SetNotificationTask notificationTask;

    /**
     * Bound to the main looper, so both timeout runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires SCAN_TIMEOUT after scanForDevice unless the first scan match cancels it; it stops the
     * scan and cancels the dialog with code 1.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (deviceInfo != null) {
                Logger.debug(tag, "Stop BLE scanning for " + deviceInfo.getAddress() + ". Timeout");
            } else {
                Logger.debug(tag, "Stop BLE scanning. Timeout");
            }
            bleScanner.stopScan(scanCallback);
            finish(null, 1);
        }
    };

    /**
     * Armed only by a successful createBond() and removed by cancelBondTimeout; when it fires, it
     * hands the current bluetoothDevice to finish().
     */
    private final Runnable bondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (deviceInfo != null) {
                Logger.debug(tag, "Bonding with" + deviceInfo.getAddress() + "timeout. Dismiss with error");
            } else {
                Logger.debug(tag, "Bonding timeout. Dismiss with error");
            }
            finish(bluetoothDevice, 4);
        }
    };

    /**
     * scanForDevice filters the scan by address, so any match delivered here is the expected
     * peripheral.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // Failures are acted on only while the fragment is still added.
            if (isAdded()) {
                switch (errorCode) {
                    case 1:
                        Logger.debug(tag, "BLE Scan Error. BLE Scan already started. Do nothing...");
                        break;
                    case 4:
                        Logger.debug(tag, "BLE Scan Error. Feature unsupported.");
                        break;
                    case 2:
                        Logger.debug(tag, "BLE Scan Error. Application registration failed.");
                        break;
                    case 3:
                        Logger.debug(tag, "BLE Scan Error. Internal error.");
                        break;
                    case 5:
                        Logger.debug(tag, "BLE Scan Error. Out of hardware resources.");
                        break;
                    case 6:
                        Logger.debug(tag, "BLE Scan Error. Scanning too frequently.");
                        break;
                }
                // Code 1 is only logged and scanning continues. Any other code stops the scan and
                // cancels with code 4; for example, a code 6 failure ends with RESULT_CANCELED and
                // code 4.
                if (errorCode != 1) {
                    bleScanner.stopScan(scanCallback);
                    finish(null, 4);
                }
            }


        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.debug(tag, "Scan result available! callackType: " + callbackType + " result: " + result);
            switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    // Only the first match is used; results that arrive before stopScan takes
                    // effect are ignored because bluetoothDevice is already set.
                    if(bluetoothDevice == null) {
                        bluetoothDevice = result.getDevice();
                        Logger.debug(tag, "Scan result available. Device found: " + bluetoothDevice.getAddress());

                        bleScanner.stopScan(scanCallback);

                        // Cancelling the timeout keeps scanTimeoutRunnable from ending the dialog
                        // while the bond step runs.
                        cancelScanTimeout();

                        // With bluetoothDevice now set, connect() skips the lookup and goes on to
                        // the bond-state check.
                        reconnect();
                    }
                    break;
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    Logger.debug(tag, "Scan result available. MATCH_LOST");
                    break;
            }
        }
    };

    private void cancelBondTimeout() {
        handler.removeCallbacks(bondTimeoutRunnable);
    }

    private void cancelScanTimeout() {
        handler.removeCallbacks(scanTimeoutRunnable);
    }

    /**
     * Cancels any server requests still pending; a cancelled AsyncTask does not run onPostExecute,
     * so none of them re-enters connect().
     */
    private void cancelTasks() {
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        if (notificationTask != null) {
            notificationTask.cancel(true);
        }
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
    }

    /**
     * Starts a BLE scan filtered by address and arms scanTimeoutRunnable; a match arrives in
     * scanCallback, a timeout in scanTimeoutRunnable.
     */
    private void scanForDevice() {
        // This runs only while bluetoothDevice is null, so it cancels the dialog with code 8.
        if (!hasConnectPermission()) {
            Logger.warn(tag, "BLUETOOTH_SCAN permission is missing");
            finish(bluetoothDevice, 8);
            return;
        }

        // The following checks only log granted permissions; none of them stops the scan.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(tag, "BLUETOOTH_ADMIN permission GRANTED");
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(tag, "BLUETOOTH permission GRANTED");
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(tag, "ACCESS_COARSE_LOCATION permission GRANTED");
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(tag, "ACCESS_FINE_LOCATION permission GRANTED");
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(tag, "BLUETOOTH_SCAN permission GRANTED");
        }

        bleScanner = BluetoothLeScannerCompat.getScanner();
        // A report delay of 0 delivers each match at once instead of in batches.
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(2)
                .setReportDelay(0L)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        // deviceInfo is non-null here, because connect() reaches the device lookup only after
        // fetching it.
        filters.add(new ScanFilter.Builder().setDeviceAddress(deviceInfo.getAddress()).build());

        Logger.debug(tag, "Scanning for BLE devices with address " + deviceInfo.getAddress());
        bleScanner.startScan(filters, settings, scanCallback);
        scheduleTimeout(scanTimeoutRunnable, SCAN_TIMEOUT);
    }

    /**
     * A non-null device gives RESULT_OK with the device under .extras.EXTRA_DATA, and errorCode is
     * then not sent. A null device gives RESULT_CANCELED with errorCode under
     * .extras.EXTRA_ERROR_CODE. Codes used: 1 scan timeout, 2 no BLE or multi-advertisement, 3
     * location, 4 scan failure, 5 server failure or BLUETOOTH missing, 6 status 451, 7
     * BLUETOOTH_CONNECT, 8 at scan start, 10 adapter not on. getTargetFragment() must be non-null,
     * as newInstance ensures.
     */
    private void finish(BluetoothDevice bluetoothDevice, int errorCode) {
        Intent data = new Intent();
        if (bluetoothDevice != null) {
            data.putExtra(".extras.EXTRA_DATA", bluetoothDevice);
            Logger.verbose(tag, "Connection dialog closed (RESULT_OK) ");
            getTargetFragment()
                    .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        } else {
            Logger.verbose(tag, "Connection dialog closed (RESULT_CANCELLED) ");
            data.putExtra(".extras.EXTRA_ERROR_CODE", errorCode);
            getTargetFragment()
                    .onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
        }
        onDismiss(null);
    }

    /**
     * Uses a device the system has already bonded with, and scans only when none matches.
     */
    private void findBondedDevice() {
        // Returns without finishing. When called from connect() this check has already passed,
        // because connect() tests hasBluetoothPermission first.
        if (!hasBluetoothPermission()) {
            Logger.warn(tag, Manifest.permission.BLUETOOTH + " is not granted");
            return;
        }

        Set<BluetoothDevice> bondedDevicesSet = bluetoothAdapter.getBondedDevices();
        if (bondedDevicesSet.size() > 0) {
            // Addresses are compared with String.equals, so case must match exactly; if several
            // bonded entries match, the last one wins.
            for (BluetoothDevice device : bondedDevicesSet) {
                String address = device.getAddress();
                if (address.equals(deviceInfo.getAddress())) {
                    Logger.debug(tag, "Found bonded device: " + address);
                    bluetoothDevice = device;
                }
            }
        }
        if (bluetoothDevice == null) {
            Logger.debug(tag, "No bonded devices found, trying scan...");
            scanForDevice();
        } else {
            // Re-entering connect() with a bonded device normally reaches the final branch and
            // finishes with RESULT_OK.
            reconnect();
        }
    }

    /**
     * BLUETOOTH_CONNECT exists only from API 31, so earlier versions pass; a fragment with no
     * context fails the check.
     */
    private boolean hasConnectPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        if (getContext() == null) {
            return false;
        }
        return (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Mirror of hasConnectPermission: the legacy BLUETOOTH permission is checked only below API 31
     * and counts as granted from 31 on.
     */
    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Location is checked only on API 23 to 30. Up to API 28 coarse location is enough; 29 and 30
     * need fine location. For example, API 29 checks ACCESS_FINE_LOCATION, while API 31 returns
     * true without a check. It reads the context field, so it fails before onAttach.
     */
    private boolean hasLocationPermission() {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)) {
            return true;
        } else {
            if (context == null) {
                return false;
            } else {
                return (ContextCompat.checkSelfPermission(
                        context,
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ?
                                Manifest.permission.ACCESS_COARSE_LOCATION :
                                Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    /**
     * delay is in milliseconds; each caller removes its runnable through the matching cancel
     * method.
     */
    private void scheduleTimeout(final Runnable runnable, long delay ) {
        handler.postDelayed(runnable, delay);
    }

    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Starts system bonding. On true, bondTimeoutRunnable is armed and the outcome arrives in
     * bondStateReceiver. It returns false when the platform refuses or throws SecurityException.
     */
    private boolean createBond() {
        boolean result = false;
        try {
            result = bluetoothDevice.createBond();
            if (result) {
                scheduleTimeout(bondTimeoutRunnable, BOND_TIMEOUT);
                return true;
            }
            Logger.warn(tag, "Create bond failed for " + bluetoothDevice.getAddress());
        } catch (SecurityException e) {
            Logger.error(tag, "Make bond failed", e);
        }
        return result;
    }

    /**
     * Each branch either starts one asynchronous step whose completion calls reconnect(), or ends
     * the dialog through finish(). Notification state and deviceInfo are settled first; server
     * registration comes before the device search. Example: with notifications enabled and no
     * deviceInfo, the first call fetches, the second passes the checks and registers if any flag
     * is off, and later calls find, scan for or bond the device.
     */
    private void connect() {
        // The request always asks the server to enable notifications, and success flips
        // notificationEnabled so this branch runs once.
        if (!notificationEnabled) {
            notificationTask = new SetNotificationTask(context, account, device,
                    Boolean.TRUE, phoneUuid);
            notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (deviceInfo == null) {
            fetchTask = new FetchDeviceTask(context, account, device);
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The checks run in a fixed order and the first failure decides the code; for example,
            // on API 31 with all permissions but Bluetooth switched off, the result is 10.
            if (!hasConnectPermission()) {
                Logger.debug(tag, "App has no BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE or BLUETOOTH_SCAN permission. Requesting...");
                finish(null, 7);
            } else if (!hasLocationPermission()) {
                Logger.debug(tag, "App has no fine access location permission. Requesting...");
                finish(null, 3);
            } else if (!hasBluetoothPermission()) {
                Logger.debug(tag, "App has no BLUETOOTH permission.");
                finish(null, 5);
            } else if (!isBluetoothEnabled()) {
                Logger.debug(tag, "App has no bluetooth enabled. Requesting");
                finish(null, 10);
            } else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                Logger.debug(tag, "Bluetooth adapter is not in ON state.");
                finish(null, 10);
            } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Logger.warn(tag, "Device does not support FEATURE_BLUETOOTH_LE");
                finish(null, 2);
            } else if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                Logger.warn(tag, "Device does not support multiple advertisement");
                finish(null, 2);
            } else if (!deviceInfo.isActive() || !deviceInfo.getDiscoverable() ||
                    !deviceInfo.getDeviceInfoBLE().getAdvertising() ||
                    !deviceInfo.getDeviceInfoBLE().getActive() ||
                    !deviceInfo.getDeviceInfoBLE().getConnectable()) {
                registerTask = new RegisterDeviceTask(getActivity(), account, device);
                registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (bluetoothDevice == null) {
                findBondedDevice();
            } else if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
               Logger.debug(tag, "Device " + bluetoothDevice.getAddress() + " is not bonded. Trying to create bond...");
               // true means bonding has started; the flow resumes from bondStateReceiver, not
               // here.
               if (createBond()) return;
               else {
                   // When bonding cannot start, the dialog still finishes with the device, so the
                   // result is RESULT_OK.
                   finish(bluetoothDevice, -1);
               }
            } else {
                finish(bluetoothDevice, -1);
            }

        }

    }

    private View createDialogView() {
        return View.inflate(getContext(), R.layout.dialog_bluetooth, null);
    }

    /**
     * Shared re-entry point for every asynchronous completion; because the state fields have
     * changed, connect() picks the next step.
     */
    private void reconnect() {
        connect();
    }

    /**
     * Packs the arguments into a Bundle, creates the fragment, links it to targetFragment with
     * BLUETOOTH_DIALOG_REQUEST_CODE and shows it at once under tag. notificationState must not be
     * null, because putBoolean takes a primitive.
     */
    public static DialogFragment newInstance(Context context,
                                                                    FragmentManager fragmentManager,
                                                                    String tag,
                                                                    AccountVO account,
                                                                    DeviceVO device,
                                                                    DeviceInfoBluetooth deviceInfo,
                                                                    String phoneUuid,
                                                                    Boolean notificationState,
                                                                    Fragment targetFragment) {

        final Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_ACCOUNT, account);
        extras.putParcelable(EXTRA_DEVICE, device);
        extras.putParcelable(EXTRA_BLUETOOTH_DEVICE, deviceInfo);
        extras.putBoolean(EXTRA_NOTIFICATION_STATE, notificationState);
        extras.putString(EXTRA_PHONE_UUID, phoneUuid);

        final BluetoothDialogFragment dialog = (BluetoothDialogFragment) instantiate(context,
                BluetoothDialogFragment.class.getCanonicalName(),
                extras
        );
        dialog.setTargetFragment(targetFragment, BLUETOOTH_DIALOG_REQUEST_CODE);
        dialog.show(fragmentManager, tag);
        return dialog;
    }

    /**
     * Throws on a missing Bundle. deviceInfo is not read back from the arguments, so connect()
     * fetches it from the server.
     */
    private void handleArgs(Bundle args) {
        if (args == null) {
            throw new IllegalArgumentException("Arguments must not be null");
        }
        account = args.getParcelable(EXTRA_ACCOUNT);
        device = args.getParcelable(EXTRA_DEVICE);
        notificationEnabled = args.getBoolean(EXTRA_NOTIFICATION_STATE);
        phoneUuid = args.getString(EXTRA_PHONE_UUID);
    }

    /**
     * The dialog holds only the inflated layout and a cancel button, which onClick handles.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        return builder
                .setView(createDialogView())
                .setNegativeButton(getString(R.string.cancel), this)
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Cancel dismisses without calling finish(), so the target fragment gets no result; onDestroy
     * then stops the scan, timeouts and tasks.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
    }

    /**
     * Arguments and the adapter are loaded here so they exist before onStart runs the first
     * connect().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleArgs(getArguments());
        bluetoothAdapter = ((BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Stops everything that could still re-enter connect() after teardown: scan results, both
     * timeouts and the server tasks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelScanTimeout();
        if (bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
        cancelBondTimeout();
        cancelTasks();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter receiver is registered only between onResume and onPause, so STATE_ON
        // re-runs connect() only during that span.
        requireActivity().unregisterReceiver(adapterStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Saves nothing and skips the superclass call, so no state is kept for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The bond receiver is registered before connect() so a bond change started by this run is
        // caught; onStop removes it.
        requireActivity().registerReceiver(bondStateReceiver, filter);
        connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        requireActivity().unregisterReceiver(bondStateReceiver);
    }

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 stands for a missing extra: it is logged as UNKNOWN and ignored by the second
            // switch.
            int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            String stateName;
            switch (newBondState) {
                case BluetoothDevice.BOND_BONDED:
                    stateName = "BOND_BONDED";
                    break;
                case BluetoothDevice.BOND_BONDING:
                    stateName = "BOND_BONDING";
                    break;
                case BluetoothDevice.BOND_NONE:
                    stateName = "BOND_NONE";
                    break;
                default:
                    stateName = "UNKNOWN";
                    break;
            }
            if (device != null) {
                Logger.debug(tag, "BOND_STATE_CHANGED (" + device.getAddress() + ": " + stateName + ")");
            } else {
                Logger.debug(tag, "BOND_STATE_CHANGED (" + stateName + ")");
            }

            // BONDING is an intermediate state. BONDED re-enters connect, and NONE for the target
            // device ends the dialog. BONDED reacts to bond changes of any device, not only the target.
            switch (newBondState) {
                case BluetoothDevice.BOND_BONDING:
                    return;
                case BluetoothDevice.BOND_BONDED:
                    reconnect();
                    break;
                case BluetoothDevice.BOND_NONE:
                    if (bluetoothDevice != null && device != null
                            && bluetoothDevice.getAddress().equals(device.getAddress())) {
                        // Cancelling first keeps bondTimeoutRunnable from firing after the result
                        // has been sent.
                        cancelBondTimeout();
                        finish(bluetoothDevice, -1);
                    }
                    break;
            }
        }
    };

    /**
     * Only the change to STATE_ON acts, re-running connect() from the current step; other adapter
     * states are ignored.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        reconnect();
                        break;
                }
            }
        }
    };

    /**
     * Loads the peripheral description from the server on a worker thread; the result is handled
     * on the main thread in onPostExecute.
     */
    private final class FetchDeviceTask extends AsyncTask<Void, String, RequestResult<DeviceInfoBluetooth>> {
        private final Context context;
        private final AccountVO account;
        private final DeviceVO device;

        FetchDeviceTask(Context context, AccountVO account, DeviceVO device) {
            this.context = context;
            this.account = account;
            this.device = device;
        }

        @Override
        protected RequestResult<DeviceInfoBluetooth> doInBackground(Void... params) {
            // Only CertificateException is caught; either way the RequestResult carries an
            // exception or a result.
            try {
                return JalvaZo.Bluetooth.getBluetooth(
                        context,
                        ApiClientFactory.getInstance(context).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device
                );
            } catch (CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(RequestResult<DeviceInfoBluetooth> requestResult) {
            onDeviceFetched(requestResult);
        }

        /**
         * An exception, a null result, an empty address or a result equal to the current
         * deviceInfo all cancel with code 5. Otherwise deviceInfo is stored and connect() moves on
         * to the permission checks. Example: a result with an address while deviceInfo is still
         * null is stored and re-enters connect().
         */
        protected void onDeviceFetched(RequestResult<DeviceInfoBluetooth> requestResult) {
            if (requestResult.exception != null) {
                finish(null, 5);
                return;
            }
            if (requestResult.result != null && !requestResult.result.getAddress().isEmpty() &&
                    !requestResult.result.equals(deviceInfo)) {
                deviceInfo = requestResult.result;
                reconnect();
            } else {
                finish(null, 5);
            }
        }
    }

    /**
     * Asks the server to mark the peripheral's BLE side active, advertising and connectable; only
     * those three fields are set in the object sent.
     */
    private final class RegisterDeviceTask extends AsyncTask<Void, String, RequestResult<DeviceInfoBluetooth>> {
        private final Context context;
        private final AccountVO account;
        private final DeviceVO device;

        RegisterDeviceTask(Context context, AccountVO account, DeviceVO device) {
            this.context = context;
            this.account = account;
            this.device = device;
        }

        @Override
        protected RequestResult<DeviceInfoBluetooth> doInBackground(Void... params) {
            try {
                DeviceInfoBluetooth deviceInfo = new DeviceInfoBluetooth();
                DeviceInfoBluetooth.DeviceInfoBLE bleInfo = new DeviceInfoBluetooth.DeviceInfoBLE();
                bleInfo.setActive(true);
                bleInfo.setAdvertising(true);
                bleInfo.setConnectable(true);
                deviceInfo.setDeviceInfoBLE(bleInfo);
                return JalvaZo.Bluetooth.updateBluetooth(
                        context,
                        ApiClientFactory.getInstance(context).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device,
                        deviceInfo
                );
            } catch (Exception e) {
                return new RequestResult<>(e);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(RequestResult<DeviceInfoBluetooth> result) {
            onDeviceRegistered(result);
        }

        /**
         * On success the local deviceInfo flags are set, not taken from the response, so the next
         * connect() passes the registration check and looks for the device. On failure it cancels
         * with code 5.
         */
        protected void onDeviceRegistered(RequestResult<DeviceInfoBluetooth> requestResult) {
            if (requestResult.exception != null) {
                finish(null, 5);
                Logger.info(tag, "Exception: " + requestResult.exception.getMessage());
            } else {
                deviceInfo.setActive(true);
                deviceInfo.setDiscoverable(true);
                deviceInfo.getDeviceInfoBLE().setActive(true);
                deviceInfo.getDeviceInfoBLE().setAdvertising(true);
                deviceInfo.getDeviceInfoBLE().setConnectable(true);
                reconnect();
            }

        }
    }

    /**
     * Sends the notification state for this phone UUID and device; connect() always passes TRUE.
     */
    private final class SetNotificationTask extends AsyncTask<Void, String, RequestResult<String>> {
        private final Context context;
        private final AccountVO account;
        private final DeviceVO device;
        private final Boolean enabled;
        private final String phoneUuid;

        SetNotificationTask(Context context, AccountVO account, DeviceVO device, Boolean enabled, String phoneUuid) {
            this.context = context;
            this.account = account;
            this.device = device;
            this.enabled = enabled;
            this.phoneUuid = phoneUuid;
        }

        @Override
        protected RequestResult<String> doInBackground(Void... params) {
            try {
                return JalvaZo.Bluetooth.setBluetoothDeviceEnabled(
                        context,
                        ApiClientFactory.getInstance(context).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device,
                        phoneUuid,
                        enabled
                );
            } catch (CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(RequestResult<String> requestResult) {
            onNotificationSet(requestResult);
        }

        /**
         * Errors are sorted by the first space-separated word of the exception message. Example:
         * "451 Unavailable" parses to 451 and gives code 6; "Timeout reached" fails to parse,
         * becomes -1 and gives 5, as does a null message.
         */
        protected void onNotificationSet(RequestResult<String> requestResult) {
            if (requestResult.exception != null) {
                String message = requestResult.exception.getMessage();
                Logger.info(tag, "Error Message: " + message);
                if (message != null) {
                    String[] errorMessage = message.split(" ");
                    if (errorMessage.length > 0) {
                        // The message may start with an HTTP status code; anything else is a generic error
                        int statusCode;
                        try {
                            statusCode = Integer.parseInt(errorMessage[0]);
                        } catch (NumberFormatException e) {
                            statusCode = -1;
                        }
                        if (statusCode == 451) {
                            finish(null, 6);
                            return;
                        }
                        finish(null, 5);
                    } else {
                        finish(null, 5);
                    }
                } else {
                    finish(null, 5);
                }
            }else {
                Logger.info(tag, "Notification state result: " + requestResult.result);
                // Setting the flag makes the next connect() skip this step and move on to the
                // device fetch.
                notificationEnabled = true;
                reconnect();
            }
        }
    }
}
