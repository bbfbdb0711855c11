/*
 * Shows and controls a device's Bluetooth setting with a switch, a description naming the paired
 * device, a status line and an optional Spotify entry. Account, device and optional Bluetooth info
 * come from the arguments. onViewCreated draws from them, then starts a background fetch whose
 * result replaces deviceInfo and bluetoothInfo and redraws. A switch change sends a request
 * through DeviceSettingsService, and EnabledReceiver applies or reverts it when the finished
 * broadcast arrives. setSwitchChecked is the single point that updates the details view, the
 * parent fragment and the subscribe broadcast.
 */
package app.devicesettings;

import android.text.style.TextAppearanceSpan;
import util.Logger;

import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.DeviceAppHelper;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.services.NotificationService;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseFragment;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsFragment;
import com.solnenix.jalvazo.ui.streaming.spotify.SpotifyActivity;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import java.security.cert.CertificateException;
import java.util.List;

/**
 * Implements OnClickListener so the status text and the explainer item share one handler that
 * dispatches by view id.
 */
public class BluetoothSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys written by createArguments and read back by restoreArguments, so both sides must
     * use these constants.
     */
    private static final String EXTRA_DEVICE = ".extras.EXTRA_DEVICE";
    private static final String EXTRA_ACCOUNT = ".extras.EXTRA_ACCOUNT";
    private static final String EXTRA_BLUETOOTH = ".extras.EXTRA_BLUETOOTH";
    private static final String TAG = "DeviceSettingsBluetoothFragment";

    /**
     * Registered on the local broadcast manager in onCreate and removed in onDestroy, so it
     * outlives view recreation.
     */
    private EnabledReceiver enabledReceiver = new EnabledReceiver();

    private DeviceVO device;
    /**
     * May start from the arguments, be replaced by saved state or by a loaded DeviceInfo, and be
     * changed in place by the switch and the finished broadcast.
     */
    private DeviceInfoBluetooth bluetoothInfo;
    private AccountVO account;
    private View detailsView;
    private CompoundButton bluetoothSwitch;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Only one load is tracked; stopLoading cancels it before a new one is started.
     */
    private LoadDeviceTask loadTask;
    /**
     * Null until a load succeeds; the switch listener and supportsSpotifyConnect treat null as no
     * apps and no capability.
     */
    private DeviceInfo deviceInfo;
    private View spotifyView;
    private LocalBroadcastManager broadcastManager;

    private FontTextView descriptionText;

    /**
     * Registered with the activity context rather than the local manager, so it receives
     * broadcasts sent with Context.sendBroadcast.
     */
    private SubscribeReceiver subscribeReceiver = new SubscribeReceiver();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_settings_bluetooth, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Throws if account or device is missing, so a misbuilt fragment fails at creation rather
        // than on first use.
        restoreArguments(args);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(enabledReceiver, enabledReceiver.filter);

        IntentFilter subscribeFilter = new IntentFilter();
        subscribeFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE");
        subscribeReceiver.register(getActivity(), subscribeFilter);

        // Saved state overrides the argument value, so a toggle made before a configuration change
        // survives it.
        if (savedInstanceState != null) {
            bluetoothInfo = savedInstanceState.getParcelable("EXTRA_BLUETOOTH_INFO");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(enabledReceiver);
        subscribeReceiver.unregister(getActivity());

        // Cancelling the task means AsyncTask calls onCancelled instead of onPostExecute, so
        // onDeviceLoaded does not run after destruction.
        stopLoading();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup detailsWrapper = view.findViewById(R.id.details_wrapper);
        LayoutTransition layoutTransition = detailsWrapper.getLayoutTransition();
        // getLayoutTransition is null unless the layout enables layout animations; only then are
        // the animators replaced.
        if (layoutTransition != null) {
            layoutTransition.setAnimator(LayoutTransition.APPEARING, AnimatorInflater.loadAnimator(view.getContext(), R.animator.animation_details_layout_update));
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, AnimatorInflater.loadAnimator(view.getContext(), R.animator.animation_details_layout_change_appearing));
            layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, AnimatorInflater.loadAnimator(view.getContext(), R.animator.animation_details_layout_update));
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, AnimatorInflater.loadAnimator(view.getContext(), R.animator.animation_details_layout_change_appearing));

            // Zero delays make the details appear and disappear as soon as the switch changes.
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
            layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        }

        // Toggle bluetooth presence
        View bluetoothSwitchWrapper = view.findViewById(R.id.bt_switch_wrapper);
        progressBar = view.findViewById(R.id.progressbar);

        bluetoothSwitch = bluetoothSwitchWrapper.findViewById(R.id.bt_switch);
        descriptionText = view.findViewById(R.id.description2);
        statusText = view.findViewById(R.id.status_text);
        detailsView = view.findViewById(R.id.details);

        spotifyView = view.findViewById(R.id.spotify);
        spotifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SpotifyActivity.class));
            }
        });

        // The flag overload of Html.fromHtml exists only from API 24; older releases use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            statusText.setText(Html.fromHtml(getActivity().getString(R.string.settings_bluetooth_status_connected_text), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            statusText.setText(Html.fromHtml(getActivity().getString(R.string.settings_bluetooth_status_connected_text)), TextView.BufferType.SPANNABLE);
        }
        statusText.setOnClickListener(this);

        View explainerItem = view.findViewById(R.id.bltooth_explainer_item);
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> intentActivities = pm.queryIntentActivities(bluetoothSettingsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The explainer is only made clickable and visible when some activity handles the system
        // Bluetooth settings intent, so startActivity in onClick has a target.
        if (intentActivities != null && !intentActivities.isEmpty()) {
            explainerItem.setOnClickListener(this);
            explainerItem.setVisibility(View.VISIBLE);
        }

        // Draws from argument or saved info first, clears any earlier task, then disables the
        // switch and fetches fresh data.
        updateBluetoothViews();
        stopLoading();
        startLoading(getActivity(), account, device);
    }

    /**
     * Instance initializers run at construction, so this is set before onViewCreated uses it
     * despite its position.
     */
    private final Intent bluetoothSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

    /**
     * setSwitchChecked detaches and reattaches this listener, so only user toggles and toggle()
     * calls reach it.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FragmentActivity activity = getActivity();
            if (activity == null || device == null || account == null) {
                return;
            }

            // Turning Bluetooth on also shows the device's "com.jalvazo.radio" widget, but only
            // once deviceInfo has loaded and lists that app.
            if (isChecked) {
                List<DeviceApp> apps = deviceInfo != null ? deviceInfo.getApps() : null;
                if (apps != null) {
                    DeviceAppWidget bluetoothApp = DeviceAppHelper.findAppWidget(apps, "com.jalvazo.radio");
                    if (bluetoothApp != null) {
                        WidgetManagerService.sendWidgetShow(activity, "StreamMusicSettingsFragment.SERVICE_TAG_WIDGET_SHOW", account, device, bluetoothApp);
                    }
                }
            }

            // Re-applies the value without the listener to update the details view, the parent
            // fragment and the subscription.
            setSwitchChecked(isChecked);

            // The result returns through EnabledReceiver; bluetoothInfo is updated now so saved
            // state and redraws show the requested value meanwhile.
            DeviceSettingsService.setBluetoothEnabled(activity, "DeviceSettingsBluetoothFragment#ENABLED", account, device, isChecked);
            if (bluetoothInfo != null) {
                bluetoothInfo.setActive(isChecked);
            }
        }
    };

    /**
     * The switch stays unclickable with the progress bar shown until onDeviceLoaded or stopLoading
     * calls setLoading(false).
     */
    private void startLoading(Activity activity, AccountVO account, DeviceVO device) {
        setLoading(true);

        loadTask = new LoadDeviceTask(activity, account, device);
        // The thread pool executor lets this fetch run in parallel with other AsyncTasks instead
        // of queuing on the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Disabled hides the status text; enabled requests a subscription only when the BLE info is
     * active and the notification listener is enabled.
     */
    private void updateSubscription(boolean isEnabled) {
        if (!isEnabled) {
            statusText.setVisibility(View.GONE);
            return;
        }

        if (bluetoothInfo != null && bluetoothInfo.getDeviceInfoBLE() != null) {
            // getActive returns a boxed Boolean, so it is checked for null before being unboxed in
            // the condition below.
            if (bluetoothInfo.getDeviceInfoBLE().getActive() != null) {
                if (bluetoothInfo != null && bluetoothInfo.getDeviceInfoBLE().getActive() && NotificationService.isNotificationListenerEnabled(requireContext())) {
                    sendSubscribeBroadcast();
                }
            }
        }
    }

    /**
     * Sends the device address as EXTRA_DATA in a global broadcast; subscribeReceiver's
     * EXTRA_DATA_CONNECTION flag then sets the status text visibility.
     */
    private void sendSubscribeBroadcast() {

        Intent bluetoothSubscribeIntent = new Intent("com.jalvazo.bluetooth.le.ACTION_SERVICE_GET_SUBSCRIBE_DEVICE");
        bluetoothSubscribeIntent.putExtra("EXTRA_DATA", bluetoothInfo.getAddress());

        requireActivity().sendBroadcast(bluetoothSubscribeIntent);

    }

    private void restoreArguments(@Nullable Bundle arguments) {
        // A null bundle leaves every field as it was; the Bluetooth entry is optional and may be
        // stored as null.
        if (arguments == null) {
            return;
        }

        account = arguments.getParcelable(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not supplied");
        }

        device = arguments.getParcelable(EXTRA_DEVICE);
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is null or not supplied");
        }

        bluetoothInfo = arguments.getParcelable(EXTRA_BLUETOOTH);
    }

    public static BluetoothSettingsFragment newInstance(Context context, DeviceVO device, AccountVO account, @Nullable DeviceInfoBluetooth bluetooth) {
        String clazz = BluetoothSettingsFragment.class.getName();
        // Builds the fragment through instantiate with the same bundle createArguments produces.
        return (BluetoothSettingsFragment) instantiate(context, clazz, createArguments(device, account, bluetooth));
    }

    private boolean supportsSpotifyConnect() {
        // A null deviceInfo or a missing or empty capability list gives false.
        return deviceInfo != null
                && deviceInfo.getInfo().getSoftwareCapabilities() != null
                && !deviceInfo.getInfo().getSoftwareCapabilities().isEmpty()
                && deviceInfo.getInfo().getSoftwareCapabilities().contains(DeviceInfoInfo.SoftwareCapability.SPOTIFY_CONNECT);
    }

    public static Bundle createArguments(DeviceVO device, AccountVO account, @Nullable DeviceInfoBluetooth bluetooth) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DEVICE, device);
        args.putParcelable(EXTRA_ACCOUNT, account);
        args.putParcelable(EXTRA_BLUETOOTH, bluetooth);
        return args;
    }

    @Override
    public void onArgumentsChanged(Bundle arguments) {
        // Only the fields are refreshed; views change on the next updateBluetoothViews or load.
        restoreArguments(arguments);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.details_wrapper:
            case R.id.bt_view:
                // toggle() goes through switchListener exactly like a user tap, sending the enable
                // request.
                bluetoothSwitch.toggle();
                break;

            case R.id.bltooth_explainer_item:
                startActivity(bluetoothSettingsIntent);
                break;

            case R.id.status_text:
                // nothing to do here really...
                break;

            default:
                Logger.log(TAG, "onClickWeekDay: unhandled View click: " + v);
                break;
        }
    }

    /**
     * Re-applies the stored state to the switch; does nothing while bluetoothInfo is null.
     */
    private void refreshSwitchState() {
        if (bluetoothInfo != null) {
            setSwitchChecked(bluetoothInfo.isActive());
        }
    }

    private void setLoading(boolean loading) {
        if (loading) {
            bluetoothSwitch.setClickable(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            bluetoothSwitch.setClickable(true);
            // INVISIBLE keeps the progress bar's space so the layout does not shift when loading
            // ends.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void setSwitchChecked(boolean isChecked) {
        // Without detaching, programmatic updates from updateBluetoothViews would fire
        // switchListener and send a new enable request.
        bluetoothSwitch.setOnCheckedChangeListener(null);
        bluetoothSwitch.setChecked(isChecked);
        bluetoothSwitch.setOnCheckedChangeListener(switchListener);

        detailsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        notifyParentFragment(isChecked);
        updateSubscription(isChecked);
    }

    private void notifyParentFragment(boolean enabled) {
        // The fragment must be nested in a DeviceWidgetsFragment; another parent type fails this
        // cast, while no parent skips the call.
        DeviceWidgetsFragment parentFragment = (DeviceWidgetsFragment) getParentFragment();
        if (parentFragment == null) {
            return;
        }

        parentFragment.setNotificationsEnabled(enabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("EXTRA_BLUETOOTH_INFO", bluetoothInfo);
    }

    private class SubscribeReceiver extends BroadcastReceiver {

        /**
         * Tracks registration so unregister can run safely, since unregisterReceiver throws for a
         * receiver that is not registered.
         */
        private boolean subscribed;

        public Intent register(Context context, IntentFilter filter) {
            subscribed = true;
            return ContextCompat.registerReceiver(context, this, filter, 2);
        }

        public boolean unregister(Context context) {
            if (subscribed) {
                context.unregisterReceiver(this);
                subscribed = false;
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE":
                    handleConnectionChanged(intent);
                    break;
            }
        }
    }

    private void handleConnectionChanged(Intent intent) {

        // A missing extra counts as not subscribed and hides the status text.
        boolean subscribed = intent.getBooleanExtra("EXTRA_DATA_CONNECTION", false);

        statusText.setVisibility(subscribed ? View.VISIBLE : View.GONE);

    }

    private final class EnabledReceiver extends BroadcastReceiver {
        /**
         * The filter lists only the finished action, so the default branch is reached only by an
         * action outside it.
         */
        final IntentFilter filter = new IntentFilter();

        {
            filter.addAction("com.solnenix.jalvazo.services.ACTION_DEVICE_SET_BLUETOOTH_ENABLED_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.solnenix.jalvazo.services.ACTION_DEVICE_SET_BLUETOOTH_ENABLED_FINISHED":
                    Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                    if (exception != null) {
                        // On error the switch is reset from bluetoothInfo, but only while the
                        // fragment is attached and its views exist.
                        if (isAdded()) {
                            refreshSwitchState();
                        }
                    } else if (bluetoothInfo != null) {
                        // A missing extra is read as disabled; the stored value is then redrawn,
                        // which also reruns setSwitchChecked.
                        boolean enabled = intent.getBooleanExtra(".extra.DEVICE_BLUETOOTH_ENABLED", false);
                        bluetoothInfo.setActive(enabled);

                        updateBluetoothViews();
                    }

                    break;

                default:
                    throw new RuntimeException("Unexpected broadcast: " + intent.getAction());
            }
        }
    }

    private void updateBluetoothViews() {
        // No activity means the fragment is detached and resources cannot be read, so nothing is
        // drawn.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        DeviceInfoBluetooth bluetoothDevice = this.bluetoothInfo;

        // The Spotify entry is only ever made visible here, never hidden again.
        if (supportsSpotifyConnect()) {
            spotifyView.setVisibility(View.VISIBLE);
        }

        if (bluetoothDevice != null) {
            setSwitchChecked(bluetoothDevice.isActive());

            String name = bluetoothDevice.getName();

            // An empty name leaves the previous description text in place.
            if (!TextUtils.isEmpty(name)) {
                Resources resources = context.getResources();

                if (bluetoothDevice.isActive()) {

                    // highlight the device name inside the description
                    String deviceName = resources.getString(R.string.settings_bluetooth_device_name, name);
                    String fullDescription = resources.getString(R.string.settings_bluetooth_description, deviceName);
                    SpannableString descriptionSpannable = new SpannableString(fullDescription);
                    // indexOf finds the formatted name's first occurrence; if it sits at index 12
                    // with length 9, the span covers 12 to 21. A translation without it stays
                    // unstyled.
                    int startIndex = fullDescription.indexOf(deviceName);
                    if (startIndex != -1) {
                        int endIndex = startIndex + deviceName.length();
                        descriptionSpannable.setSpan(new TextAppearanceSpan(context, 2131886498), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    descriptionText.setText(descriptionSpannable);

                } else {
                    descriptionText.setText(resources.getString(R.string.settings_bluetooth_no_connection_text));
                }
            }
        }
    }

    private void stopLoading() {
        setLoading(false);

        // Finished tasks are left alone; a running or pending one is cancelled with interruption.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * The inner class holds the fragment, and it captures activity, account and device when the
     * load starts.
     */
    private final class LoadDeviceTask extends AsyncTask<Void, Void, RequestResult> {
        private final Activity activity;
        private final AccountVO account;
        private final DeviceVO device;
        private long startTime;

        LoadDeviceTask(Activity activity, AccountVO account, DeviceVO device) {
            this.activity = activity;
            this.account = account;
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = SystemClock.uptimeMillis();
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            return loadDeviceInfo(params);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            onDeviceLoaded(result);
        }

        private RequestResult loadDeviceInfo(Void... params) {
            try {
                // Requests only the info, apps and bluetooth sections that this fragment reads.
                return JalvaZo.Device.getDeviceInfo(activity.getApplicationContext(), ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT, account, device, "info", "apps", "bluetooth");
            } catch (CertificateException e) {
                // Wrapping the exception lets onDeviceLoaded see it as a failed result instead of
                // the task crashing.
                return new RequestResult<>(e);
            }
        }

        protected void onDeviceLoaded(RequestResult result) {
            // The switch is re-enabled first, even when the load failed or the fragment is
            // detached.
            setLoading(false);

            Context context = getContext();
            if (context != null) {
                if (result.exception == null) {
                    // Errors are dropped silently; a result equal to the current deviceInfo causes
                    // no redraw.
                    if (result.result != null && !((DeviceInfo) (result.result)).equals(deviceInfo)) {
                        deviceInfo = (DeviceInfo) result.result;
                        // bluetoothInfo is replaced only when the loaded value differs, then the
                        // views are redrawn from it.
                        if (!((DeviceInfo) result.result).getBluetooth().equals(bluetoothInfo)) {
                            bluetoothInfo = ((DeviceInfo) result.result).getBluetooth();
                        }
                        updateBluetoothViews();
                    }
                }
            }
        }
    }
}
