/*
 * Lets the user switch forwarding of phone notifications to one JalvaZo device over Bluetooth on
 * and off, pick the notification sound and open the per-app filter. A tap on the toggle runs
 * subscribeToNotificationService, which checks runtime permissions, Bluetooth power and
 * notification-listener access in turn, and each fix it launches comes back through a result
 * callback that restarts the same checks. Once all checks pass, the setup state machine shows the
 * license and connect dialogs, and the enabled state is posted to JalvaZo. NotificationService
 * replies with broadcasts that GattStateReceiver turns into UI state. While the fragment is
 * resumed, a ten-second poll of JalvaZo refreshes the sound, the filter row and whether another
 * phone holds the device.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import app.jalvazo.ui.BluetoothDialogFragment;
import dialog.AlertDialogBuilder;
import settings.AppSettings;
import links.LegalLinks;
import spans.LinkClickableSpan;
import util.Logger;
import app.util.NotificationsSummaryUtils;
import app.util.VersionChecks;
import app.util.ViewUtils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.SoundPreference;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.notifications.NotificationListDevices;
import com.solnenix.jalvazo.model.notifications.NotificationsFilter;
import com.solnenix.jalvazo.services.NotificationService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.PelraRoBaseFragment;
import com.solnenix.jalvazo.ui.notifications_filter.NotificationsFilterActivity;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Settings screen for phone notifications forwarded to one JalvaZo device over Bluetooth.
 * Subscription state comes back as broadcasts from NotificationService, and the device's own view
 * comes from JalvaZo HTTP calls run as AsyncTasks. Arguments must carry EXTRA_ACCOUNT and
 * EXTRA_DEVICE; EXTRA_BLUETOOTH may be absent and is then loaded from the device.
 */
public class BluetoothNotificationFragment
        extends PelraRoBaseFragment
        implements BasePreference.DialogPreference2.EditorListener<String> {

    /**
     * Request codes. onActivityResult matches REQUEST_CODE_NOTIFICATION and REQUEST_CODE_DIALOG,
     * and onRequestPermissionsResult matches REQUEST_CODE_PERMISSION.
     * REQUEST_CODE_ADDITIONAL_PERMISSIONS is only passed with the follow-up permission request and
     * has no branch of its own.
     */
    private static final int REQUEST_CODE_PERMISSION = 1007;
    private static final int REQUEST_CODE_NOTIFICATION = 1008;
    private static final int REQUEST_CODE_DIALOG = 1009;
    private static final int REQUEST_CODE_ADDITIONAL_PERMISSIONS = 1010;

    /**
     * Error codes read from EXTRA_ERROR_CODE when the connect dialog returns a result other than
     * RESULT_OK, and dispatched in handleConnectResult. Codes 7 to 9 are matched there as
     * literals, so they are not listed here.
     */
    private static final int BLUETOOTH_ERROR_TURNING_ON_TROUBLE = 1;
    private static final int BLUETOOTH_ERROR_DEVICE_NOT_SUPPORTED = 2;
    private static final int BLUETOOTH_ERROR_FAILED_REQUEST_LOCATION = 3;
    private static final int BLUETOOTH_ERROR_PROBLEM_CONNECTION = 4;
    private static final int BLUETOOTH_ERROR_FAILED_ENABLE_BLUETOOTH = 5;
    private static final int BLUETOOTH_ERROR_OTHER_DEVICE_ALREADY_CONNECTED = 6;

    /**
     * getClass() returns the runtime class, so a subclass would log under its own simple name.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * One receiver instance is reused across every resume and pause cycle. It tracks its own
     * registration, so an unregister without a matching register does nothing.
     */
    private final GattStateReceiver gattReceiver = new GattStateReceiver();
    /**
     * Set by registerAdvertisingId on a background thread: the advertising ID, or a fresh random
     * UUID if that lookup fails. It is the id posted when this phone registers, the deviceId sent
     * with every enable or disable request, and the key the poll looks up in the device map.
     */
    private String deviceKey;
    /**
     * Polling timer. startPeriodicInfoNotification creates it lazily, and cancelProgressTimer
     * cancels it and sets it to null in onPause and onDestroy, so polling only runs while the
     * fragment is resumed.
     */
    private Timer periodicTimer;
    /**
     * Last successful poll result. While it is non-null, it decides whether filtering is
     * supported, in place of the firmware check.
     */
    private NotificationListDevices notificationListDevices;
    /*---------------------------------------------------------*/
    private AccountVO account;
    /**
     * account and device come from the arguments, or from saved state after recreation.
     * parseArguments throws if either is missing, so code after onCreate treats them as non-null.
     */
    private DeviceVO device;
    /**
     * May be null until BluetoothStateLoadTask fills it. checkBluetoothSubscriptionState reads its
     * address without a check, so callers test it first.
     */
    private DeviceInfoBluetooth deviceInfoBluetooth;
    /**
     * Set only from a successful connect dialog result. While it is null, sendConnectBroadcast
     * does nothing and isSameDevice accepts any device.
     */
    private BluetoothDevice bleDevice;
    /*---------------------------------------------------------*/
    private NotificationFilterLoadTask filterLoadTask;
    /**
     * Handles to the running AsyncTasks, kept so that cancelPendingTasks and the per-task cancel
     * helpers can stop them. A cancelled AsyncTask skips onPostExecute, so its result never
     * reaches the UI.
     */
    private BluetoothStateLoadTask deviceInfoLoadTask;
    private NotificationStateLoadTask notificationStateTask;
    private SoundNotificationSubmitTask soundSubmitTask;
    private DeviceAddTask addDeviceTask;
    private BluetoothStateSetTask setStateTask;
    /*---------------------------------------------------------*/
    private ProgressDialog progressDialog;
    /**
     * Ten-second timeout behind the connect progress dialog. It is replaced on each show, and
     * cancelled on hide and in dismissProgress.
     */
    private Timer progressTimeoutTimer;
    /**
     * Read by the poll: while this dialog is visible, the poll leaves the UI state alone.
     */
    private androidx.fragment.app.DialogFragment connectDialog;
    /**
     * Stays null until the first ACTION_GATT_IF_DEVICE_SUBSCRIBE reply. isSubscribed treats null
     * as false, so a tap before any reply starts subscribing.
     */
    private Boolean subscribed = null;
    /**
     * Starts true. The poll overwrites it from this phone's entry in the device map, and any
     * successful set-state response sets it to false. It is handed to the connect dialog.
     */
    private Boolean connectionEnabled = true;
    /*---------------------------------------------------------*/
    private SetupState setupState = SetupState.STATE_LICENSE;
    /**
     * Kept so the button handlers can dismiss the dialog that showLicenseAgreementDialog created.
     */
    private androidx.appcompat.app.AlertDialog licenseDialog;

    /*---------------------------------------------------------*/
    private NotificationState notificationState = NotificationState.DEFAULT;
    /**
     * notificationState is written only when updateNotificationUi actually switches the view, and
     * by the poll for the other-device case. previousState only takes CONNECTED_OTHER_DEVICE, from
     * error code 6, and is reset to DEFAULT after the poll retries the connection.
     */
    private NotificationState previousState = NotificationState.DEFAULT;

    /**
     * Built once and started from the trouble message to open the system Bluetooth settings
     * screen.
     */
    private final Intent bluetoothSettingsIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");

    /*---------------------------------------------------------*/

    private androidx.appcompat.widget.SwitchCompat notificationSwitch;
    /**
     * View fields are bound in onViewCreated. Methods that touch them assume the view exists, and
     * setStatusText alone checks isAdded first.
     */
    private TextView statusView;
    private ProgressBar progressBar;
    private ViewAnimator stateAnimator;
    private TextView troubleView;
    private TextView filterSummaryView;
    private TextView infoView;
    private View toggleView;
    private View filterRow;

    /**
     * Must be registered as a field initializer, because registerForActivityResult has to run
     * before the fragment is created. The raw callback receives the permission-to-granted map.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(final Object result) {
                    handlePermissionResults((Map) result);
                }

                public void handlePermissionResults(final Map<String, Boolean> results) {
                    for (final String permission : results.keySet()) {
                        Logger.debug(logTag, permission + " is " + ((Boolean.TRUE == results.get(permission)) ? "GRANTED" : "DENIED"));
                    }
                    // A single denial stops the flow with nothing shown to the user. If every
                    // permission was granted, or the map is empty, the whole subscribe chain runs
                    // again from its first check.
                    if (results.containsValue(false)) {
                        Logger.debug(logTag, "Some required permissions were DENIED");
                        return;
                    }
                    checkPermissionsAndSubscribe();
                }
            }
    );

    /**
     * Result of the system request to turn Bluetooth on. Only RESULT_OK restarts the subscribe
     * chain; any other result leaves the screen as it is.
     */
    private final ActivityResultLauncher enableBluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleEnableResult((ActivityResult) result);
                }

                public void handleEnableResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        checkPermissionsAndSubscribe();
                    }
                }
            }
    );

    /*---------------------------------------------------------*/

    public BluetoothNotificationFragment() {

    }

    /**
     * Builds the fragment through Fragment.instantiate, with the bundle from createArguments, so
     * the framework can recreate it from the same arguments.
     */
    public static BluetoothNotificationFragment newInstance(Context context, DeviceVO deviceInfo, AccountVO accountInfo, DeviceInfoBluetooth deviceInfoBluetooth) {
        return (BluetoothNotificationFragment) BluetoothNotificationFragment.instantiate(context, BluetoothNotificationFragment.class.getName(), createArguments(deviceInfo, accountInfo, deviceInfoBluetooth));
    }

    /**
     * These keys are the ones parseArguments and onSaveInstanceState use. deviceInfoBluetooth may
     * be null here, and onViewCreated then loads it from the device.
     */
    public static Bundle createArguments(DeviceVO deviceInfo, AccountVO accountInfo, DeviceInfoBluetooth deviceInfoBluetooth) {
        Bundle args = new Bundle();
        args.putParcelable(".extras.EXTRA_DEVICE", deviceInfo);
        args.putParcelable(".extras.EXTRA_ACCOUNT", accountInfo);
        args.putParcelable(".extras.EXTRA_BLUETOOTH", deviceInfoBluetooth);
        return args;
    }

    private void registerDeviceOnJalvaZo() {
        final Map<String, String> params = new HashMap<>();
        // JalvaZo registers this phone under deviceKey, the same key the poll uses to look up
        // connectionEnabled.
        params.put("id", deviceKey);

        // The task captures account, device and the params map at construction. The result only
        // matters on failure, which shows the connecting-problem toast.
        addDeviceTask = new DeviceAddTask(
                getContext(),
                account,
                device,
                params
        );
        addDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any earlier set-state request is cancelled first, so only the newest request's response can
     * update connectionEnabled. The HTTP call of the cancelled task may already have been sent.
     */
    private void setBluetoothStateOnJalvaZo(boolean state) {
        if (setStateTask != null) {
            setStateTask.cancel(true);
        }
        setStateTask = new BluetoothStateSetTask(
                getActivity(),
                account,
                device,
                state,
                deviceKey
        );
        setStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * getAdvertisingIdInfo blocks on Google Play services, so it runs on its own thread. If any of
     * the three listed exceptions is thrown, the key becomes a random UUID, which differs on every
     * onCreate.
     */
    public void registerAdvertisingId() {
        new Thread() {
            @Override
            public void run() {
                try {
                    deviceKey = AdvertisingIdClient.getAdvertisingIdInfo(getActivity()).getId();
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    deviceKey = UUID.randomUUID().toString();
                }
            }
        }.start();
    }

    //Periodically reloads the notification state from JalvaZo
    private void startPeriodicInfoNotification() {
        // The first run is scheduled with no delay and then repeats every 10,000 ms on the Timer's
        // thread. Each run replaces the previous poll task.
        Logger.info(logTag, "startPeriodicallyInfoNotification");

        // The timer is reused if it already exists. It is only created when cancelProgressTimer
        // has set the field to null.
        if (periodicTimer == null) {
            periodicTimer = new Timer();
        }
        periodicTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchNotificationState();
            }
        }, 0, 10 * 1000);
    }

    /**
     * The previous poll is cancelled before a new one starts, so at most one
     * NotificationStateLoadTask is in flight. A slow response is dropped rather than applied out
     * of order.
     */
    private void fetchNotificationState() {
        cancelStateTask();
        notificationStateTask = new NotificationStateLoadTask(
                getContext(),
                account,
                device
        );
        notificationStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelStateTask() {
        // Tasks that have already finished are skipped, and so is a null task before the first
        // poll.
        if (notificationStateTask != null && notificationStateTask.getStatus() != AsyncTask.Status.FINISHED) {
            notificationStateTask.cancel(true);
        }
    }

    private void cancelProgressTimer() {
        // Stops the polling timer. A Timer cannot be restarted once cancelled, so the field is
        // cleared and the next onResume creates a new timer.
        if (periodicTimer != null) {
            periodicTimer.cancel();
            periodicTimer = null;
        }
    }

    private void setStatusText(String text) {
        // Called from poll and sound-submit results that can arrive after the fragment is
        // detached, so the check guards both getString and the view. A null text shows the default
        // Alerts string.
        if (!isAdded()) return;
        if (text != null) {
            statusView.setText(text);
        } else
            statusView.setText(getString(R.string.Alerts));
    }

    private boolean isPermissionGranted(final String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the permissions from the input that are not yet granted, in input order. An empty
     * input gives an empty list.
     */
    private List filterMissingPermissions(final List<String> permissions) {
        final List<String> missingPermissions = new ArrayList<>();
        for (final String permission : permissions) if (!isPermissionGranted(permission)) missingPermissions.add(permission);
        return missingPermissions;
    }

    /**
     * Returns true when nothing is missing, and logs each missing permission. It computes the same
     * list subscribeToNotificationService builds again for the launch.
     */
    private boolean checkPermissions(final List<String> permissions) {
        final List<String> missingPermissions = filterMissingPermissions(permissions);
        for (String missingPermission : missingPermissions) {
            Logger.debug(logTag, "Missing permission: " + missingPermission);
        }
        return missingPermissions.isEmpty();
    }

    /**
     * Reads the adapter through BluetoothManager, while other checks in this class use
     * BluetoothAdapter.getDefaultAdapter. Both report the device's single adapter.
     */
    private boolean isBluetoothEnabled() {
        return ((BluetoothManager)requireContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
    }

    /**
     * Picks the runtime set by OS level. API 28 and lower ask for BLUETOOTH plus coarse location,
     * API 29 and 30 ask for BLUETOOTH plus fine location, and API 31 and up ask for the three
     * Bluetooth scan, advertise and connect permissions.
     */
    private List buildPermissionList() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return Arrays.asList(new String[]{android.Manifest.permission.BLUETOOTH, android.Manifest.permission.ACCESS_COARSE_LOCATION});
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return Arrays.asList(new String[]{android.Manifest.permission.BLUETOOTH, android.Manifest.permission.ACCESS_FINE_LOCATION});
        } else
            return Arrays.asList(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT});
    }

    private void setTouchEnabled(boolean b) {
        // Affects only the toggle row. The notification switch itself is made non-clickable in
        // onViewCreated.
        toggleView.setClickable(b);
    }

    private void checkBluetoothSubscriptionState() {
        //Notification service must be running and Bluetooth enabled to ask for the subscription state
        if (!NotificationService.isNotificationListenerEnabled(requireContext()) || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            applySubscriptionState(false, false, false);
            return;
        }

        // The reply arrives as ACTION_GATT_IF_DEVICE_SUBSCRIBE in gattReceiver, which only listens
        // between onResume and onPause.
        Intent broadcastIntent = new Intent("com.jalvazo.bluetooth.le.ACTION_SERVICE_GET_SUBSCRIBE_DEVICE");
        broadcastIntent.putExtra("EXTRA_DATA", deviceInfoBluetooth.getAddress());

        Logger.debug(logTag, "Sending ACTION_SERVICE_GET_SUBSCRIBE_DEVICE broadcast");
        getActivity().sendBroadcast(broadcastIntent);
    }

    private void loadDeviceInfo() {
        // Despite the name, this starts the notification-filter load. It only runs when
        // VersionChecks.isFirmware202 accepts the device, and any filter load still running is
        // cancelled first.
        Logger.info(logTag, "cancelAllRequests");

        if (!isDeviceSupported()) return;

        cancelDeviceInfoTask();

        // The activity is null once the fragment is detached, and in that case no load starts.
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            startDeviceInfoLoad(activity, account, device);
        }
    }

    private void startDeviceInfoLoad(BaseActivity activity, AccountVO account, DeviceVO device) {
        Logger.debug(logTag, "executeDeviceInfoLoadTask()");
        // The task needs the BaseActivity for the timing report it sends when it finishes, which
        // is why the activity is passed instead of a plain Context.
        filterLoadTask = new NotificationFilterLoadTask(activity, account, device);
        filterLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*----------------------------------------------------------*/

    /*
     * User Interface methods
     */
    private void setTroubleVisible(boolean visible) {
        // Only changes visibility. The trouble text and its click handler are set in
        // handleConnectResult.
        Logger.info(logTag, "updateTroubleMessageState");
        troubleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateNotificationUi(final NotificationState state) {
        Logger.info(logTag, "Notification state: " + state);
        // Each state maps to a fixed animator child: 0 is disabled, 1 is enabled, 2 is trouble and
        // 3 is another device connected. A case acts only when that child is not already shown, so
        // a repeated state changes nothing, including notificationState. DEFAULT matches no case
        // and is ignored.
        switch (state) {
            case STATE_ENABLED:
                if (stateAnimator.getDisplayedChild() != 1) {
                    notificationState = state;
                    toggleView.setClickable(true);
                    notificationSwitch.setVisibility(View.VISIBLE);
                    // The filter row follows the poll result when one exists, and the firmware
                    // check otherwise.
                    if (isFilteringUnsupported()) {
                        Logger.debug(logTag, "Filtering is not supported");
                        hideFilterRow();
                    } else {
                        Logger.debug(logTag, "Filtering is supported");
                        showFilterRow();
                    }
                    ViewUtils.setDisplayedChildIfChanged(stateAnimator, 1);
                }
                return;
            case STATE_DISABLED:
                if (stateAnimator.getDisplayedChild() != 0) {
                    notificationState = state;
                    toggleView.setClickable(true);
                    notificationSwitch.setVisibility(View.VISIBLE);
                    ViewUtils.setDisplayedChildIfChanged(stateAnimator, 0);
                }
                return;
            case STATE_TROUBLE:
                if (stateAnimator.getDisplayedChild() != 2) {
                    // Entering TROUBLE also opens the connect progress dialog. Its ten-second
                    // timeout then asks the service for the subscription state again.
                    showConnectProgress(true);
                    toggleView.setClickable(false);
                    notificationState = state;
                    notificationSwitch.setVisibility(View.VISIBLE);
                    ViewUtils.setDisplayedChildIfChanged(stateAnimator, 2);
                }
                return;
            case STATE_CONNECTED_OTHER_DEVICE:
                // This case never writes notificationState, so the poll sets it itself. The toggle
                // is left unclickable and the switch is removed until another state is shown.
                if (stateAnimator.getDisplayedChild() != 3) {
                    toggleView.setClickable(false);
                    notificationSwitch.setVisibility(View.GONE);
                    ViewUtils.setDisplayedChildIfChanged(stateAnimator, 3);
                }
                return;
        }
    }

    private void showErrorMessage(String errorMessage) {
        Logger.info(logTag, "showErrorMessage");
        // A null message returns before anything happens, so the toggle is not re-enabled either.
        if (errorMessage == null) {
            return;
        }

        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        setTouchEnabled(true);
    }

    private void showConnectProgress(boolean show) {
        // Needs progressDialog, which is created in onViewCreated, so this must not run before the
        // view exists. Showing again replaces the pending timeout instead of adding a second one.
        if (getActivity() == null) return;
        if (show) {
            if (progressTimeoutTimer != null)
                progressTimeoutTimer.cancel();
            progressTimeoutTimer = new Timer();
            progressTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When the timeout fires, the dialog is dismissed and the service
                                // is asked again, so a missing connect reply cannot leave the
                                // dialog up.
                                progressDialog.dismiss();
                                checkBluetoothSubscriptionState();
                            }
                        });
                }
            }, 10 * 1000);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
            if (progressTimeoutTimer != null)
                progressTimeoutTimer.cancel();
        }
    }

    private void updateBleDeviceState(BluetoothDevice device) {
        Logger.info(logTag, "updateBLEDeviceState");

        // A real device is stored and ACTION_GATT_INIT is broadcast. The service replies with
        // ACTION_GATT_INIT_RESULT, which can trigger the connect broadcast. Failed tasks call this
        // with null just to show the connecting-problem toast.
        if (device != null && isAdded()) {
            bleDevice = device;
            getActivity().sendBroadcast(new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_INIT"));
        } else if (isAdded()) {
            Toast.makeText(getActivity(), R.string.problem_connecting, Toast.LENGTH_SHORT).show();
        }
    }

    private void showConnectDialog() {
        Context context = getContext();
        FragmentManager fm = getParentFragmentManager();

        if (context != null) {
            Logger.info(logTag, "Display connection dialog");
            // The fragment is handed to the dialog together with deviceKey and connectionEnabled.
            // The returned dialog is kept so the poll can check isVisible and leave the state
            // alone while it is open.
            connectDialog = BluetoothDialogFragment.newInstance(context, fm, "connection_dialog", account, device, deviceInfoBluetooth, deviceKey, connectionEnabled, BluetoothNotificationFragment.this);
        } else {
            Logger.warn(logTag, "Unable to show Connection Dialog. Context or fragment manager is null");
        }
    }

    private void showNotificationAccessDialog() {
        Logger.info(logTag, "Show Notification Access dialog");
        // Turn on opens the listener settings with REQUEST_CODE_NOTIFICATION, and onActivityResult
        // then continues with advanceSetupState. Cancel ends the attempt.
        View messageRoot = View.inflate(getContext(), R.layout.layout_notification_dialog, null);
        new AlertDialogBuilder(requireActivity())
                .setView(messageRoot)
                .setPositiveButtonRes(R.string.turn_on, (dialog, which) -> openNotificationSettings())
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void showLicenseAgreementDialog() {
        Logger.info(logTag, "showLicenseAgreementDialog");
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(R.string.contact_permission_title));
        // The two-argument Html.fromHtml exists from API 24, and older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(getString(R.string.contact_permission_body), Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setMessage(Html.fromHtml(getString(R.string.contact_permission_body)));
        }
        builder.setPositiveButton(getString(R.string.enable_contact_permission), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The state is set before advancing: ACCESS moves straight on to CONNECTION, which
                // shows the connect dialog. Not now leaves the state at LICENSE, so the next
                // subscribe asks again.
                setupState = SetupState.STATE_ACCESS;
                advanceSetupState();
                licenseDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                licenseDialog.dismiss();
            }
        });

        licenseDialog = builder.create();
        licenseDialog.show();
    }

    private void bindPreferencesToDeviceInfo() {
        Logger.info(logTag, "bindPreferencesToDeviceInfo");
        final Context context = getActivity();
        if (context != null) {
            // Copied into a local variable so that a later write to the field by
            // BluetoothStateLoadTask cannot change it part-way through.
            final DeviceInfoBluetooth deviceInfoBluetooth = this.deviceInfoBluetooth;
            if (deviceInfoBluetooth != null) {
                final String name = deviceInfoBluetooth.getName();
                // An empty device name leaves the info text unchanged.
                if (!TextUtils.isEmpty(name)) {
                    final Resources resources = context.getResources();
                    // The hint containing the device name is placed inside the outer sentence. The
                    // link span then covers the first place the hint occurs. Example: for a
                    // 30-character sentence whose hint starts at index 9 and is 12 characters
                    // long, the span covers 9 to 21.
                    final String pairingMs = resources.getString(R.string.pair_jalvazo_with_ms_hint, name);
                    final String pkg = resources.getString(R.string.pair_jalvazo_with_ms, pairingMs);
                    final SpannableString ss = new SpannableString(pkg);
                    final int indexOfMs = pkg.indexOf(pairingMs);
                    // If a translation changes the text so that the hint is not found, the
                    // sentence is shown without a link.
                    if (indexOfMs != -1) {
                        ss.setSpan(new LinkClickableSpan(context, R.string._pair_jalvazo_with_ms_url), indexOfMs, indexOfMs + pairingMs.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    infoView.setText(ss);
                }
            } else {
                Logger.info(logTag, "bluetoothInfo is null");
            }
        }
    }

    /*
     * Permission methods
     */
    private void checkPermissionsAndSubscribe() {
        // Permission and enable callbacks come back through here, so every check in
        // subscribeToNotificationService runs again from the start.
        subscribeToNotificationService();
    }

    private void sendConnectBroadcast(boolean isRetry) {
        // Nothing happens until a device has been chosen in the connect dialog.
        if (bleDevice == null) {
            return;
        }

        // isRetry decides the progress bar: a retry shows it and blocks the toggle, and a first
        // attempt hides it. The result comes back as ACTION_GATT_SUCCESS_CONNECTED or
        // ACTION_GATT_DISCONNECT_RESULT.
        setProgressVisible(isRetry);

        Intent broadcastIntent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_CONNECT");
        broadcastIntent.putExtra("EXTRA_DATA", bleDevice);

        // A detached fragment cannot broadcast, so the progress bar set just above is reset first.
        if (getContext() == null) {
            setProgressVisible(false);
            return;
        }
        getContext().sendBroadcast(broadcastIntent);
    }

    /*------------------------------------------------------------*/

    private void openNotificationSettings() {
        // Below API 30 the general listener list is opened. From API 30 the detail screen for this
        // app's NotificationService component is opened. Both use REQUEST_CODE_NOTIFICATION so
        // that setup continues afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            openLegacyNotificationSettings();
        } else {
            openNotificationListenerSettings();
        }
    }

    private void openNotificationListenerSettings() {
        Intent intent = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
        // The detail screen identifies the listener by the flattened form of its ComponentName.
        intent.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                ComponentName.createRelative(requireActivity().getApplicationContext(),
                        NotificationService.class.getName()).flattenToString());
        try {
            // If no activity handles the intent, the error is only logged, and setup does not
            // continue.
            startActivityForResult(intent, REQUEST_CODE_NOTIFICATION);
        } catch (Exception e) {
            Logger.error(logTag, "Error starting activity", e);
        }
    }

    private void openLegacyNotificationSettings() {
        try {
            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), REQUEST_CODE_NOTIFICATION);
        } catch (Exception e) {
            Logger.error(logTag, "Error starting activity", e);
        }
    }

    private void unsubscribeFromNotificationService() {
        // The service is told to disconnect before JalvaZo is told the phone is disabled. The UI
        // changes only when the service's disconnect or subscription reply arrives.
        Logger.debug(logTag, "Notification service is RUNNING. Unsubscribing");
        disconnectDevice();
        setBluetoothStateOnJalvaZo(false);
    }

    private void advanceSetupState() {
        // Without the device's Bluetooth info there is nothing to connect to, so the state is left
        // unchanged.
        if (deviceInfoBluetooth == null) {
            Logger.warn(logTag, "Can't subscribe device, mDeviceInfoBluetooth is null");
            return;
        }
        // LICENSE shows the dialog and stays put until the positive button. ACCESS moves on at
        // once. CONNECTION resets to LICENSE before showing the connect dialog, so every later
        // subscribe starts with the license dialog again.
        switch (setupState) {
            case STATE_LICENSE:
                Logger.debug(logTag, "Subscribing state: STATE_LICENSE");
                showLicenseAgreementDialog();
                break;
            case STATE_ACCESS:
                setupState = SetupState.STATE_CONNECTION;
                advanceSetupState();
                break;
            case STATE_CONNECTION:
                Logger.debug(logTag, "Subscribing state: STATE_CONNECTION");
                setupState = SetupState.STATE_LICENSE;
                showConnectDialog();
            default:
                break;
        }
    }

    private void disconnectDevice() {
        Logger.info(logTag, "Unsubscribing device ACTION_GATT_DISCONNECT_DEVICE");
        // Unlike the subscription query, which sends only the address string, this broadcast
        // carries the whole DeviceInfoBluetooth parcelable.
        Intent broadcastIntent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_DEVICE");
        broadcastIntent.putExtra("EXTRA_DATA", deviceInfoBluetooth);
        getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Mapping: subscribed, connected and not user-disconnected shows ENABLED and registers this
     * phone on JalvaZo. Subscribed and connected but user-disconnected shows DISABLED. Subscribed
     * but not connected shows TROUBLE. Not subscribed always shows DISABLED with the switch off.
     */
    private void applySubscriptionState(boolean subscribed, boolean connected, boolean userDisconnected) {
        Logger.debug(logTag, "Subscribe State Changed: subscribed: " + subscribed + " connected: " + connected + " userDisconnect: " + userDisconnected);
        if (subscribed) {
            // The switch tracks only the user-disconnect flag. Example: subscribed, not connected
            // and not user-disconnected leaves the switch checked while the TROUBLE view shows.
            notificationSwitch.setChecked(!userDisconnected);
            if (connected && !userDisconnected) {
                updateNotificationUi(NotificationState.STATE_ENABLED);
                // Runs on every ENABLED answer, so the same deviceKey can be posted to JalvaZo
                // more than once.
                registerDeviceOnJalvaZo();
            } else if (connected) {
                //Connected but user disconnect
                updateNotificationUi(NotificationState.STATE_DISABLED);
            } else {
                updateNotificationUi(NotificationState.STATE_TROUBLE);
            }
        } else {
            notificationSwitch.setChecked(false);
            updateNotificationUi(NotificationState.STATE_DISABLED);
        }
    }

    //------------------------------------------------------------//
    private boolean isFilteringUnsupported() {
        // The poll's answer takes priority. Before the first poll, a device rejected by the
        // firmware check counts as unsupported.
        if (notificationListDevices != null) {
            return !notificationListDevices.isFilteringSupported();
        }
        return !VersionChecks.isFirmware202(device);
    }

    private boolean isDeviceSupported() {
        // Gates the filter row, the filter load and the filter summary. Each of them does nothing
        // when this returns false.
        return VersionChecks.isFirmware202(device);
    }

    private boolean isSubscribed() {
        // Comparing against Boolean.TRUE treats both null and FALSE as not subscribed.
        return subscribed == Boolean.TRUE;
    }

    private boolean isSameDevice(BluetoothDevice device) {
        // When no device has been chosen yet, every device counts as the same one. Otherwise the
        // Bluetooth addresses must match exactly.
        return bleDevice == null || bleDevice.getAddress().equals(device.getAddress());
    }

    private void logBluetoothState() {
        // Called after arguments or saved state are read, and skipped when no Bluetooth info was
        // supplied.
        if (deviceInfoBluetooth == null) {
            return;
        }
        Logger.verbose(logTag, "JalvaZo Bluetooth State: " + deviceInfoBluetooth.getAddress() + " (active: "
                + deviceInfoBluetooth.getDeviceInfoBLE().getActive() + "connectable: "
                + deviceInfoBluetooth.getDeviceInfoBLE().getConnectable() + "advertising: "
                + deviceInfoBluetooth.getDeviceInfoBLE().getAdvertising() + ")");
    }

    private void parseArguments(final Bundle args) {
        // A null bundle leaves the current fields as they are. A missing account or device throws,
        // so the fragment cannot start without them.
        if (args == null) {
            return;
        }
        account = args.getParcelable(".extras.EXTRA_ACCOUNT");
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not supplied");
        }
        device = args.getParcelable(".extras.EXTRA_DEVICE");
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is null or not supplied");
        }
        deviceInfoBluetooth = args.getParcelable(".extras.EXTRA_BLUETOOTH");
        logBluetoothState();
    }

    private void applyNotificationsFilter(NotificationsFilter notificationsFilter) {
        Logger.info(logTag, "setNotificationsFilterValue");

        if (!isDeviceSupported()) return;
        Context context = getContext();

        // The stored summary for the device is refreshed first from the apps this filter supports.
        // The value is then read back from AppSettings under device.remoteId.
        NotificationsSummaryUtils.updateNotificationsSummary(notificationsFilter.getSupportedAppsOnDevice(context.getPackageManager(), getResources()), device, context);

        String filterSummaryText = AppSettings.getInstance(context).getNotificationsFilterValue(device.remoteId);

        Integer bitEnabledApps = null;
        try {
            // A non-numeric stored value stays null here and is shown as stored.
            bitEnabledApps = Integer.parseInt(filterSummaryText);
        } catch (NumberFormatException ignored) {
        }

        if (bitEnabledApps != null) {
            // Traced values: "231" shows filter_all, "0" shows filter_none, "5" shows
            // number_filtered formatted with 5, "abc" is shown as is, and null leaves the view
            // unchanged.
            if (bitEnabledApps == 231) {
                filterSummaryText = getString(R.string.filter_all);
            } else if (bitEnabledApps == 0) {
                filterSummaryText = getString(R.string.filter_none);
            } else {
                filterSummaryText = getString(R.string.number_filtered, bitEnabledApps);
            }
        }
        if (filterSummaryText != null) {
            this.filterSummaryView.setText(filterSummaryText);
        }
    }

    /**
     * Stages of the subscribe setup. advanceSetupState moves through them, and ACCESS is never
     * left waiting.
     */
    private enum SetupState {
        STATE_LICENSE,
        STATE_ACCESS,
        STATE_CONNECTION,
    }

    /**
     * Screen states. DEFAULT is only the starting value and has no view of its own.
     */
    enum NotificationState {
        STATE_ENABLED,
        STATE_DISABLED,
        STATE_TROUBLE,
        STATE_CONNECTED_OTHER_DEVICE,
        DEFAULT,
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only STATE_OFF changes the screen, to DISABLED with the switch off. STATE_ON does
            // not ask for the subscription state again. Registered as exported in onResume and
            // unregistered in onPause.
            if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.debug(logTag, "Bluetooth adapter state changed: STATE_OFF");
                        applySubscriptionState(false, false, false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.debug(logTag, "Bluetooth adapter state changed: STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.debug(logTag, "Bluetooth adapter state changed: STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.debug(logTag, "Bluetooth adapter state changed: STATE_TURNING_OFF");
                        break;
                }
            }
        }
    };

    /*------------------------------------------------------------*/
    @Override
    public void onPositive(BasePreference.DialogPreference2 preference, String value) {
        // Called when the sound picker confirms. The request carries only a sound entry in
        // category "notifications" with the chosen id. The progress bar blocks the toggle until
        // the submit finishes.
        Logger.info(logTag, "onEditorActionPositive");
        setProgressVisible(true);
        NotificationListDevices notificationListDevices = new NotificationListDevices();
        NotificationListDevices.SoundNotification newSummary = new NotificationListDevices.SoundNotification();
        newSummary.setCategory("notifications");
        newSummary.setId(value);

        notificationListDevices.setSoundNotification(newSummary);

        this.soundSubmitTask = new SoundNotificationSubmitTask(getContext(), account, device, notificationListDevices);
        this.soundSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancel, negative and neutral only log. The shown sound changes only after a successful
     * submit.
     */
    @Override
    public void onCancel2(BasePreference.DialogPreference2 preference, String value) {
        Logger.info(logTag, "onEditorActionCancel");
    }

    @Override
    public void onNegative(BasePreference.DialogPreference2 preference, String value) {
        Logger.info(logTag, "onEditorActionNegative");
    }

    @Override
    public void onNeutral(BasePreference.DialogPreference2 preference, String value) {
        Logger.info(logTag, "onEditorActionNeutral");
    }

    /*------------------------------------------------------------*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from notification-access settings continues the setup chain whatever the
        // result code, because access is checked again at the next subscribe.
        if (requestCode == REQUEST_CODE_NOTIFICATION) {
            Logger.debug(logTag, "Enable Notifications result received: REQUEST_CODE_NOTIFICATION");
            advanceSetupState();
        } else if (requestCode == REQUEST_CODE_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.debug(logTag, "Connect dialog result received: RESULT_CODE_DIALOG (RESULT_OK)");
                // On RESULT_OK the chosen device is read from the result data and starts GATT init
                // through updateBleDeviceState.
                BluetoothDevice device = data.getParcelableExtra(".extras.EXTRA_DATA");
                updateBleDeviceState(device);
            } else {
                // A missing error code defaults to -1, which matches no case in
                // handleConnectResult and is ignored.
                int errorCode = data.getIntExtra(".extras.EXTRA_ERROR_CODE", -1);
                Logger.debug(logTag, "Connect dialog result received: RESULT_CODE_DIALOG (ERROR_CODE: " + errorCode + ")");
                handleConnectResult(errorCode);
            }
        }
    }

    /**
     * New arguments replace account, device and Bluetooth info. If the screen is in TROUBLE, a
     * fresh connect attempt starts with the progress dialog and its timeout.
     */
    @Override
    public void onArgumentsChanged(final Bundle args) {
        Logger.info(logTag, "onArgumentsChanged");

        parseArguments(args);
        if (notificationState == NotificationState.STATE_TROUBLE) {
            Logger.info(logTag, "mStateNotification == STATE_TROUBLE");
            showConnectProgress(true);
            sendConnectBroadcast(false);
        }
    }

    /**
     * The advertising-ID lookup starts first so that deviceKey is likely to be ready by the time a
     * register or set-state request reads it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerAdvertisingId();
        Bundle args = getArguments();
        parseArguments(args);

        if (savedInstanceState != null) {
            Logger.info(logTag, "onCreate - savedInstanceState != null");
            // Saved state is read after the arguments, so after recreation the saved values win.
            device = savedInstanceState.getParcelable(".extras.EXTRA_DEVICE");
            account = savedInstanceState.getParcelable(".extras.EXTRA_ACCOUNT");
            deviceInfoBluetooth = savedInstanceState.getParcelable(".extras.EXTRA_BLUETOOTH");
            logBluetoothState();
        }

        Logger.info(logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.info(logTag, "onCreateView");
        return inflater.inflate(R.layout.fragment_filter_bluetooth, container, false);
    }

    /**
     * Cancels every task so no result reaches a destroyed fragment, closes the progress dialog and
     * its timeout, and stops polling.
     */
    @Override
    public void onDestroy() {
        Logger.info(logTag, "onDestroy");
        super.onDestroy();
        cancelPendingTasks();
        dismissProgress();
        cancelProgressTimer();
    }

    /**
     * Mirrors onResume: both receivers are unregistered and the poll stops, so no state arrives
     * while paused. The trouble message is hidden and only comes back on a new error.
     */
    @Override
    public void onPause() {
        Logger.info(logTag, "onPause");
        super.onPause();
        dismissProgress();

        //Stop listening to GATT results
        gattReceiver.unregister(getContext());

        //Stop listening to Bluetooth adapter state changes
        getActivity().unregisterReceiver(stateReceiver);

        setTroubleVisible(false);
        cancelProgressTimer();
    }

    /**
     * Checks READ_PHONE_STATE whatever was requested. When that permission is granted for
     * REQUEST_CODE_PERMISSION, the filter loads and the LegalLinks permissions are requested next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info(logTag, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = getActivity();

        int checkSelfPermissionResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        if (requestCode == REQUEST_CODE_PERMISSION && checkSelfPermissionResult == PackageManager.PERMISSION_GRANTED) {
            loadDeviceInfo();
            requestPermissions(LegalLinks.permissions, REQUEST_CODE_ADDITIONAL_PERMISSIONS);
        }
    }

    /**
     * The order matters. The GATT receiver is registered before the subscription query so that the
     * reply is not missed. Polling starts last, and only when device.host is set.
     */
    @Override
    public void onResume() {
        Logger.info(logTag, "onResume");
        super.onResume();
        //Listen for GATT results while the fragment is in the foreground
        gattReceiver.register(requireContext(), NotificationService.createResultIntentFilter());

        if (deviceInfoBluetooth != null) {
            // The screen asks the service for its current subscription, and if it was in TROUBLE
            // it also retries the connection.
            checkBluetoothSubscriptionState();
            if (notificationState == NotificationState.STATE_TROUBLE) {
                Logger.info(logTag, "mStateNotification == STATE_TROUBLE");
                showConnectProgress(true);
                sendConnectBroadcast(false);
            }
        } else {
            Logger.info(logTag, "mDeviceInfoBluetooth is null");
        }

        loadDeviceInfo();

        IntentFilter adapterStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // RECEIVER_EXPORTED is used because the adapter-state broadcast comes from the system.
        ContextCompat.registerReceiver(getActivity(), stateReceiver, adapterStateFilter, ContextCompat.RECEIVER_EXPORTED);

        // Without a host the device cannot be polled, so only the polling step is skipped. The
        // receivers are already registered at this point.
        if (device.host == null) {
            Logger.info(logTag, "mDevice.host is null");
            return;
        }
        startPeriodicInfoNotification();
    }

    /**
     * Uses the same keys as the arguments, so onCreate can read the restored values the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(".extras.EXTRA_DEVICE", device);
        outState.putParcelable(".extras.EXTRA_ACCOUNT", account);
        outState.putParcelable(".extras.EXTRA_BLUETOOTH", deviceInfoBluetooth);
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds the views and listeners. Any method that touches views or progressDialog depends on
     * this having run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View soundPreference = view.findViewById(R.id.notification_sound_container);
        soundPreference.setOnClickListener(createSoundClickListener());

        Logger.info(logTag, "onCreateViewCreated");

        final View filterSettings = view.findViewById(R.id.row_filter_settings);
        this.filterRow = filterSettings;
        // For an unsupported device, filterSummaryView is never bound. applyNotificationsFilter
        // returns on the same check, so it never reaches the null view.
        if (isDeviceSupported()) {
            filterSummaryView = filterSettings.findViewById(R.id.item_summary);
            filterSettings.setOnClickListener(createFilterClickListener());
        } else {
            filterSettings.setVisibility(View.GONE);
        }

        toggleView = view.findViewById(R.id.view_notification_main_control);
        toggleView.setOnClickListener(createToggleClickListener());

        notificationSwitch = view.findViewById(R.id.notification_toggle);
        // Taps reach the toggle row, not the switch. The switch only shows the state set by
        // applySubscriptionState.
        notificationSwitch.setClickable(false);

        troubleView = view.findViewById(R.id.view_notification_no_notifications_notification);
        troubleView.setOnClickListener(createTroubleClickListener());

        // The value text of the sound row. The sound id is shown here and is also passed as the
        // current value when the picker opens.
        statusView = soundPreference.findViewById(R.id.item_value);
        progressBar = view.findViewById(R.id.progress);
        stateAnimator = view.findViewById(R.id.layout_bluetooth_state_animator);
        infoView = view.findViewById(R.id.main_info);

        // The progress dialog is built here, and showConnectProgress and dismissProgress reuse
        // this instance.
        progressDialog = new ProgressDialog(getActivity(), R.style.FilterSettingsDialogTheme);

        progressDialog.setMessage(getString(R.string.connecting_to_jalvazo));

        // With no Bluetooth info, it is loaded from the device and the progress bar blocks the
        // toggle until the load ends. Otherwise the info text is filled in at once.
        if (deviceInfoBluetooth == null) {
            Logger.info(logTag, "Device info Bluetooth is null");
            //Load the Bluetooth info from the device
            deviceInfoLoadTask = new BluetoothStateLoadTask(getContext(), account, device);
            deviceInfoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            setProgressVisible(true);
        } else {
            bindPreferencesToDeviceInfo();
        }
    }

    private View.OnClickListener createToggleClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(logTag, ">>>>>>>>>>>>>>>> Notification Toggle Clicked >>>>>>>>>>>>>>>");
                // Whether the phone counts as subscribed comes from the service's last reply, not
                // from the switch. Without a reply, a tap subscribes.
                if (!isSubscribed()) {
                    subscribeToNotificationService();
                } else {
                    unsubscribeFromNotificationService();
                }
            }
        };
    }

    private View.OnClickListener createFilterClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(logTag, "Notification Filter clicked.");
                // The filter activity is opened for this device's id. When the screen resumes,
                // loadDeviceInfo refreshes the summary.
                NotificationsFilterActivity.startForDevice(getContext(), device.id);
            }
        };
    }

    private View.OnClickListener createTroubleClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(logTag, "Trouble message clicked. Starting bluetooth settings");
                // Opens the system Bluetooth settings, which the trouble message points the user
                // to.
                startActivity(bluetoothSettingsIntent);
            }
        };
    }

    private View.OnClickListener createSoundClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(logTag, "Sound Notifications clicked");
                String value = statusView.getText().toString();
                // SoundPreference gets this fragment as listener, so the user's choice comes back
                // through onPositive.
                SoundPreference.create(getActivity(), account, device.id, "notifications", BluetoothNotificationFragment.this, "Notification sound", value);
            }
        };
    }

    private void dismissProgress() {
        // Does nothing once detached. Cancelling the timeout stops it from asking for the
        // subscription state after the screen is gone.
        if (getActivity() != null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (progressTimeoutTimer != null) {
                progressTimeoutTimer.cancel();
                progressTimeoutTimer = null;
            }
        }
    }

    private void cancelDeviceInfoTask() {
        // Cancels the filter load, which is the task loadDeviceInfo starts, and only if it has not
        // finished yet.
        if (filterLoadTask != null && filterLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            filterLoadTask.cancel(true);
        }
    }

    private void cancelPendingTasks() {
        // The poll and filter tasks go through their helpers. The other four are cancelled if they
        // were ever created, and cancelling an already finished AsyncTask has no effect.
        Logger.info(logTag, "cancelAllRequests");
        cancelStateTask();
        cancelDeviceInfoTask();

        if (deviceInfoLoadTask != null)
            deviceInfoLoadTask.cancel(true);
        if (soundSubmitTask != null)
            soundSubmitTask.cancel(true);
        if (addDeviceTask != null)
            addDeviceTask.cancel(true);
        if (setStateTask != null)
            setStateTask.cancel(true);
    }

    /**
     * The progress bar and the toggle's clickability always change together. INVISIBLE keeps the
     * bar's space in the layout, so the rows do not move.
     */
    private void setProgressVisible(boolean requestInProcess) {
        if (requestInProcess) {
            Logger.info(logTag, "Show progress");
            progressBar.setVisibility(View.VISIBLE);
            setTouchEnabled(false);
        } else {
            Logger.info(logTag, "Hide progress");
            progressBar.setVisibility(View.INVISIBLE);
            setTouchEnabled(true);
        }
    }


    private void showFilterRow() {
        filterRow.setVisibility(View.VISIBLE);
        // The row is enabled along with its visibility, so a hidden row cannot be clicked.
        filterRow.setEnabled(true);
    }

    private void hideFilterRow() {
        filterRow.setVisibility(View.GONE);
        filterRow.setEnabled(false);
    }

    private void subscribeToNotificationService() {
        // Each failed check launches its fix and returns, and the fix's callback restarts here.
        // Example on API 31 with only BLUETOOTH_CONNECT missing: that one permission is requested,
        // then Bluetooth is enabled if needed, and then the access dialog appears if listener
        // access is off.
        List<String> permissionsToCheck = buildPermissionList();
        if (!checkPermissions(permissionsToCheck)) {
            List<String> permissions = filterMissingPermissions(permissionsToCheck);
            permissionLauncher.launch(permissions.toArray(new String[0]));
            return;
        }

        if (!isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothLauncher.launch(enableBtIntent);
            return;
        }

        if (!NotificationService.isNotificationListenerEnabled(getActivity().getApplicationContext())) {
            showNotificationAccessDialog();
            return;
        }

        Logger.debug(logTag, "Notification service is RUNNING");
        // While another phone holds the device, a tap does nothing.
        if (notificationState == NotificationState.STATE_CONNECTED_OTHER_DEVICE) {
            Logger.debug(logTag, "State is CONNECTED_TO_OTHER_DEVICE. Ignoring");
            return;
        }

        setTroubleVisible(false);
        // The setup state machine runs before the enable request is sent to JalvaZo, so
        // setBluetoothStateOnJalvaZo(true) goes out without waiting for the license or connect
        // dialog.
        advanceSetupState();
        // Sent right after the setup state machine starts, and a newer request cancels any earlier
        // one still pending.
        setBluetoothStateOnJalvaZo(true);
    }

    /**
     * Receives the replies NotificationService sends to broadcasts from this fragment. The flag
     * makes register and unregister safe to call in any order, since unregistering a receiver that
     * is not registered throws.
     */
    private class GattStateReceiver extends BroadcastReceiver {

        private boolean registered;

        public Intent register(final Context context, final IntentFilter filter) {
            Logger.info(BluetoothNotificationFragment.this.logTag, "register");
            registered = true;
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this
            // receiver.
            return ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        public boolean unregister(final Context context) {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
                return true;
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(logTag, "Response received: " + intent.getAction());

            switch (intent.getAction()) {
                case "com.jalvazo.bluetooth.le.ACTION_GATT_CONNECT_RESULT":
                    // The connect result is read and then discarded. The connected reply below is
                    // what updates the screen.
                    intent.getIntExtra("EXTRA_DATA", 0);
                    break;
                case "com.jalvazo.bluetooth.le.ACTION_GATT_SUCCESS_CONNECTED":
                    // The progress bar hides for any device. The connect dialog hides only when
                    // the reply is for the device chosen here.
                    setProgressVisible(false);
                    BluetoothDevice device = intent.getParcelableExtra("EXTRA_DATA");
                    if (!isSameDevice(device)) return;
                    showConnectProgress(false);
                    break;
                case "com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE":
                    setProgressVisible(false);
                    showConnectProgress(false);
                    // The reply is stored so that later toggle taps know whether to subscribe or
                    // unsubscribe. All three flags default to false when an extra is missing.
                    subscribed = intent.getBooleanExtra("EXTRA_DATA", false);
                    boolean connected = intent.getBooleanExtra("EXTRA_DATA_CONNECTION", false);
                    boolean userDisconnect = intent.getBooleanExtra("EXTRA_IF_USER_DISCONNECTED", false);

                    applySubscriptionState(subscribed, connected, userDisconnect);
                    break;
                case "com.jalvazo.bluetooth.le.ACTION_GATT_INIT_RESULT":
                    // An init result of 2 starts the connect broadcast as a retry, with the
                    // progress bar shown. Any other value does nothing.
                    if (intent.getIntExtra("EXTRA_DATA", 0) == 2) {
                        sendConnectBroadcast(true);
                    }
                    break;
                case "com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_RESULT":
                    setProgressVisible(false);
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra("EXTRA_DATA");
                    if (bluetoothDevice != null && isSameDevice(bluetoothDevice)) {
                        // After a disconnect of this device, the service is asked for the
                        // subscription state unless the screen already shows DISABLED.
                        if (notificationState != NotificationState.STATE_DISABLED) {
                            checkBluetoothSubscriptionState();
                        }
                    }
                    break;
                case "com.jalvazo.bluetooth.le.ACTION_GATT_STATE_RESULT":
                    // The state and change actions are only logged. The -1 default skips the log
                    // when the extra is missing.
                    int deviceState = intent.getIntExtra("EXTRA_DATA", -1);
                    if (deviceState != -1) {
                        Logger.info(logTag, "GATT state result: " + deviceState);
                    }
                    break;
                case "com.jalvazo.bluetooth.le.ACTION_GATT_CHANGE_STATE":
                    int gattState = intent.getIntExtra("EXTRA_DATA", -1);
                    if (gattState != -1) {
                        Logger.info(logTag, "GATT state change: " + gattState);
                    }
                    break;

            }
        }
    }

    private void handleConnectResult(int errorCode) {
        // Unknown codes, including the -1 default, fall through to the no-op default. Code 6
        // switches to the other-device view and records previousState, so the poll retries once no
        // other phone is connected. Code 1 shows the trouble text with a link to the Bluetooth
        // settings.
        switch (errorCode) {
            // Codes reported for a missing Bluetooth permission
            case 7:
            case 8:
            case 9:
                Logger.warn(logTag, "Missing Bluetooth permission");
                showErrorMessage(getString(R.string.permission_missing_use_device));
                break;
            case (BLUETOOTH_ERROR_DEVICE_NOT_SUPPORTED):
                Logger.warn(logTag, "ERROR_CODE_DEVICE_NOT_SUPPORTED");
                showErrorMessage(getString(R.string.bluetooth_is_not_supported));
                break;
            case (BLUETOOTH_ERROR_FAILED_ENABLE_BLUETOOTH):
                Logger.warn(logTag, "ERROR_CODE_FAILED_TURN_ON_BLUETOOTH");
                showErrorMessage(getString(R.string.bluetooth_not_enabled));
                break;
            case (BLUETOOTH_ERROR_FAILED_REQUEST_LOCATION):
                Logger.warn(logTag, "ERROR_CODE_FAILED_REQUEST_LOCATION");
                showErrorMessage(getString(R.string.bluetooth_failed_request_location));
                break;
            case (BLUETOOTH_ERROR_PROBLEM_CONNECTION):
                Logger.warn(logTag, "ERROR_CODE_PROBLEM_CONNECTION");
                showErrorMessage(getString(R.string.problem_connecting));
                break;
            case (BLUETOOTH_ERROR_OTHER_DEVICE_ALREADY_CONNECTED):
                Logger.warn(logTag, "ERROR_CODE_OTHER_DEVICE_ALREADY_CONNECTED");
                updateNotificationUi(NotificationState.STATE_CONNECTED_OTHER_DEVICE);
                previousState = NotificationState.STATE_CONNECTED_OTHER_DEVICE;
                break;
            case (BLUETOOTH_ERROR_TURNING_ON_TROUBLE):
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    troubleView.setText(Html.fromHtml(getString(R.string.if_you_experience_troubles_turning_on_bluetooth), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                    Logger.warn(logTag, "If_you_experience_troubles_turning_on_");
                } else {
                    troubleView.setText(Html.fromHtml(getString(R.string.if_you_experience_troubles_turning_on_bluetooth)), TextView.BufferType.SPANNABLE);
                }
                troubleView.setVisibility(View.VISIBLE);
                troubleView.setOnClickListener(createTroubleClickListener());
                break;
            default:
                break;

        }

    }

    /**
     * Loads the device's Bluetooth info from JalvaZo, for when the arguments did not carry it.
     * doInBackground does the request and onPostExecute applies it on the main thread.
     */
    private final class BluetoothStateLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceInfoBluetooth>> {
        private final AccountVO account;
        private final DeviceVO device;

        private final Context context;

        BluetoothStateLoadTask(Context context, AccountVO account, DeviceVO device) {
            this.context = context;
            this.account = account;
            this.device = device;
        }

        protected void onPostExecute(RequestResult<DeviceInfoBluetooth> result) {
            onBluetoothStateLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected RequestResult<DeviceInfoBluetooth> doInBackground(Void... params) {
            return loadBluetoothState(params);
        }

        protected RequestResult<DeviceInfoBluetooth> loadBluetoothState(Void... params) {
            RequestResult<DeviceInfoBluetooth> result;
            Logger.info(logTag, "Getting bluetooth state from JalvaZo Device");

            try {
                ApiClientFactory factory = ApiClientFactory.getInstance(context);

                // A CertificateException from the client factory is wrapped into the result, so
                // onPostExecute can handle every failure the same way.
                result = JalvaZo.Bluetooth.getBluetooth(context, factory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device);
            } catch (final CertificateException e) {
                result = new RequestResult<DeviceInfoBluetooth>(e);
            }
            return result;
        }

        protected void onBluetoothStateLoaded(RequestResult<DeviceInfoBluetooth> result) {
            // The progress bar from onViewCreated hides whatever the outcome. A failure only shows
            // the connecting-problem toast.
            setProgressVisible(false);
            if (result.exception != null) {  //On Fail. Reflect in UI
                Logger.error(logTag, "Error loading bluetooth state ", result.exception);
                updateBleDeviceState(null);
            } else if (result.result != null && !result.result.equals(deviceInfoBluetooth)) {
                Logger.info(logTag, "Bluetooth state loaded successfully");

                deviceInfoBluetooth = result.result;

                Logger.verbose(logTag, "JalvaZo: " + deviceInfoBluetooth.getAddress() + " (active: "
                        + deviceInfoBluetooth.getDeviceInfoBLE().getActive() + "connectable: "
                        + deviceInfoBluetooth.getDeviceInfoBLE().getConnectable() + "advertising: "
                        + deviceInfoBluetooth.getDeviceInfoBLE().getAdvertising() + ")");
                checkBluetoothSubscriptionState();
                bindPreferencesToDeviceInfo();
            }
        }
    }

    /**
     * Fetches the device's notification filter and applies it to the summary row. The time from
     * onPreExecute to onPostExecute is reported as the screen-load timing.
     */
    private final class NotificationFilterLoadTask extends AsyncTask<Void, Void, RequestResult<NotificationsFilter>> {
        private final BaseActivity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private final String tag = "NotificationFilterLoadTask";
        private long startTime;

        NotificationFilterLoadTask(BaseActivity activity, AccountVO account, DeviceVO device) {
            this.activity = activity;
            this.account = account;
            this.device = device;
        }

        protected void onPostExecute(RequestResult<NotificationsFilter> result) {
            onNotificationFilterLoaded(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // uptimeMillis is used because it is unaffected by wall-clock changes. The difference
            // measures the request time.
            this.startTime = SystemClock.uptimeMillis();
        }

        protected RequestResult<NotificationsFilter> doInBackground(Void... params) {
            return this.loadNotificationFilter(params);
        }

        protected RequestResult<NotificationsFilter> loadNotificationFilter(Void... params) {
            Logger.info(this.tag, "doInBackground");
            RequestResult result;

            try {
                final ApiClientFactory factory = ApiClientFactory.getInstance(this.activity);
                result = JalvaZo.Bluetooth.NotificationFilter.getFilter(this.activity, factory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device);
            } catch (final CertificateException e) {
                result = new RequestResult(e);
            }

            return result;
        }

        protected void onNotificationFilterLoaded(RequestResult<NotificationsFilter> result) {
            Logger.info(this.tag, "onPostExecute");
            // The timing is sent before the result is checked, so failed loads are reported as
            // well.
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(this.activity), this.activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - this.startTime);

            if (result.exception != null) {
                Logger.debug(this.tag, result.exception.getLocalizedMessage());
            } else if (result.result != null) {
                applyNotificationsFilter(result.result);
            }
        }
    }

    /**
     * The periodic poll of JalvaZo. It reads the sound setting, whether filtering is supported and
     * which phones are registered or connected to the device.
     */
    private final class NotificationStateLoadTask extends AsyncTask<Void, Void, RequestResult<NotificationListDevices>> {
        private final AccountVO account;
        private final DeviceVO device;
        private final Context context;

        NotificationStateLoadTask(Context context, AccountVO account, DeviceVO device) {
            this.context = context;
            this.account = account;
            this.device = device;
        }

        protected void onPostExecute(RequestResult<NotificationListDevices> result) {
            onNotificationStateLoaded(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected RequestResult<NotificationListDevices> doInBackground(Void... params) {
            return this.loadNotificationStateFromDevice(params);
        }

        protected RequestResult<NotificationListDevices> loadNotificationStateFromDevice(Void... params) {
            Logger.info(logTag, "Getting Bluetooth Notification State from JalvaZo");
            try {
                final ApiClientFactory factory = ApiClientFactory.getInstance(this.context);
                return (RequestResult<NotificationListDevices>) JalvaZo.Bluetooth.getNotificationDevices(this.context, factory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, this.account, device);
            } catch (final CertificateException e) {
                return (RequestResult<NotificationListDevices>) new RequestResult((Exception) e);
            }
        }

        protected void onNotificationStateLoaded(RequestResult<NotificationListDevices> result) {
            if (result.exception != null) {
                //On Fail. Reflect in UI
                Logger.warn(logTag, "Failure: " + result.exception.getMessage());
                // A failed poll shows the connecting-problem toast, so each failing ten-second
                // poll shows it again.
                updateBleDeviceState(null);
            } else {
                // Stored before the checks below, so isFilteringUnsupported uses this response.
                notificationListDevices = result.result;
                //Mark if current device is enabled
                if (notificationListDevices != null && !notificationListDevices.getAddressDevices().isEmpty() && notificationListDevices.getAddressDevices().get(deviceKey) != null) {
                    // Only this phone's entry, looked up exactly by deviceKey, updates
                    // connectionEnabled. With no entry, the previous value stays.
                    connectionEnabled = notificationListDevices.getAddressDevices().get(deviceKey).isEnabled();
                }

                //Show or hide filter component
                if (isFilteringUnsupported()) {
                    hideFilterRow();
                } else {
                    showFilterRow();
                }
                if (result.result != null && result.result.getSoundNotification() != null) {
                    setStatusText(result.result.getSoundNotification().getId());
                } else {
                    setStatusText(null);
                }
                if (notificationListDevices != null && notificationListDevices.getAddressDevices() != null) {
                    /*Need to find if some other device is connected and is not the current one*/
                    Map<String, NotificationListDevices.DeviceInfoNotification> deviceMap = notificationListDevices.getAddressDevices();

                    NotificationState state = null;
                    // Any connected entry whose key differs from deviceKey, ignoring case, means
                    // another phone holds the device. Example: {this key connected, other key
                    // connected} gives CONNECTED_OTHER_DEVICE, and {this key connected} does not.
                    for (Map.Entry<String, NotificationListDevices.DeviceInfoNotification> deviceInfo : deviceMap.entrySet()) {
                        if (deviceInfo.getValue().isConnected() && !deviceInfo.getKey().equalsIgnoreCase(deviceKey)) {
                            state = NotificationState.STATE_CONNECTED_OTHER_DEVICE;
                            break;
                        }
                    }

                    if (state == NotificationState.STATE_CONNECTED_OTHER_DEVICE) {
                        updateNotificationUi(state);
                        notificationState = state;
                    } else {
                        // An enabled screen, or an open connect dialog, is left untouched. This
                        // return also skips the success log below.
                        if (notificationState == NotificationState.STATE_ENABLED || (connectDialog != null && connectDialog.isVisible())) {
                            return;
                        }
                        if (previousState == NotificationState.STATE_CONNECTED_OTHER_DEVICE) {
                            // Once the other phone is gone, one reconnect is tried if Bluetooth is
                            // on, and previousState is reset so that only one retry happens. With
                            // Bluetooth off, the screen shows DISABLED.
                            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                sendConnectBroadcast(false);
                                showConnectProgress(true);
                                previousState = NotificationState.DEFAULT;
                            } else {
                                applySubscriptionState(false, false, false);
                            }
                        } else if (deviceInfoBluetooth != null) {
                            // Before the device's Bluetooth info has loaded, its load asks instead.
                            checkBluetoothSubscriptionState();
                        }
                    }
                }
                Logger.info(logTag, "Success: " + result.result);
            }
        }
    }

    /**
     * Posts the params map to JalvaZo, so this phone is listed under deviceKey. On success the
     * result is only logged.
     */
    private final class DeviceAddTask extends AsyncTask<Void, Void, RequestResult<String>> {
        private final AccountVO account;
        private final DeviceVO device;
        private final Map params;
        private final String tag = "NotificationAddDeviceLoadTask";
        private final Context context;

        DeviceAddTask(Context context, AccountVO account, DeviceVO device, Map params) {
            this.context = context;
            this.account = account;
            this.device = device;
            this.params = params;
        }

        protected void onPostExecute(RequestResult<String> result) {
            onDeviceAdded(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected RequestResult<String> doInBackground(Void... params) {
            return this.registerDevice(params);
        }

        protected RequestResult<String> registerDevice(Void... params) {
            Logger.info(this.tag, "Submitting devices info to JalvaZo");
            try {
                final ApiClientFactory factory = ApiClientFactory.getInstance(this.context);
                // Runs on the worker thread. A CertificateException from the factory becomes a
                // failed result instead of propagating.
                return (RequestResult<String>) JalvaZo.Bluetooth.postBluetoothDevices(this.context, factory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, this.account, this.device, this.params);
            } catch (final CertificateException e) {
                return (RequestResult<String>) new RequestResult((Exception) e);
            }
        }

        protected void onDeviceAdded(RequestResult<String> result) {
            if (result.exception != null) {
                //On Fail. Reflect in UI
                Logger.warn(this.tag, "Failure: " + result.exception.getMessage());
                updateBleDeviceState(null);
            } else {
                Logger.info(this.tag, "Device registered on JalvaZo successfully: " + result.result);
            }
        }
    }

    /**
     * Posts enabled or disabled for deviceKey, captured at construction, to JalvaZo. The tag
     * string is shared with DeviceAddTask, so both log under the same name.
     */
    private final class BluetoothStateSetTask extends AsyncTask<Void, Void, RequestResult<String>> {
        private final Boolean enabled;
        private final AccountVO account;
        private final DeviceVO device;
        private final String deviceId;
        private final String tag = "NotificationAddDeviceLoadTask";
        private final Context context;

        BluetoothStateSetTask(Context context, AccountVO account, DeviceVO device, Boolean enabled, String deviceId) {
            this.context = context;
            this.account = account;
            this.device = device;
            this.enabled = enabled;
            this.deviceId = deviceId;
        }

        protected void onPostExecute(RequestResult<String> result) {
            onBluetoothStateSet(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected RequestResult<String> doInBackground(Void... params) {
            return this.setBluetoothState(params);
        }

        protected RequestResult<String> setBluetoothState(Void... params) {
            Logger.info(this.tag, "Setting Bluetooth state on JalvaZo");
            try {
                final ApiClientFactory factory = ApiClientFactory.getInstance(this.context);
                return (RequestResult<String>) JalvaZo.Bluetooth.setBluetoothDeviceEnabled(this.context, factory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, this.account, this.device, this.deviceId, this.enabled);
            } catch (final CertificateException e) {
                return (RequestResult<String>) new RequestResult((Exception) e);
            }
        }

        protected void onBluetoothStateSet(RequestResult<String> result) {
            // A non-null response sets connectionEnabled to false, whichever state was sent. The
            // next poll overwrites it from this phone's entry. A null response only logs.
            if (result.result != null) {
                Logger.info(this.tag, "Bluetooth state set Successfully on JalvaZo: " + result.result);
                connectionEnabled = false;
            } else {
                Logger.warn(this.tag, "Failed to set Bluetooth state on JalvaZo");
            }
        }
    }

    /**
     * Posts the chosen notification sound to JalvaZo. When it finishes, the sound row is updated
     * and the toggle unblocked.
     */
    private final class SoundNotificationSubmitTask extends AsyncTask<Void, Void, RequestResult<String>> {
        private final NotificationListDevices devices;
        private final AccountVO account;
        private final DeviceVO device;
        private final Context context;

        SoundNotificationSubmitTask(Context context, AccountVO account, DeviceVO device, NotificationListDevices devices) {
            this.context = context;
            this.account = account;
            this.device = device;
            this.devices = devices;
        }

        protected void onPostExecute(RequestResult<String> result) {
            onSoundSubmitted(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected RequestResult<String> doInBackground(Void... params) {
            return this.submitNotificationSound(params);
        }

        protected RequestResult<String> submitNotificationSound(Void... params) {
            RequestResult result;
            Logger.info(logTag, "Submitting notification sound to JalvaZo");

            try {
                //Getting api clients
                ApiClientFactory factory = ApiClientFactory.getInstance(context);
                result = JalvaZo.Bluetooth.updateNotificationDevices(context, factory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device, devices);
            } catch (final CertificateException e) {
                result = new RequestResult<String>(e);
            }
            return result;
        }

        protected void onSoundSubmitted(RequestResult<String> result) {
            // The progress bar from onPositive hides whatever the outcome. On success, the row
            // shows the id from the submitted payload, not from the response.
            setProgressVisible(false);
            if (result.exception != null) {
                Logger.warn(logTag, "Error: " + result.exception.getMessage());
            } else {
                Logger.info(logTag, "Success");
                setStatusText(devices.getSoundNotification().getId());
            }
        }
    }

}
