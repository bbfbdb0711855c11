package com.solnenix.jalvazo.ui.device.widgets;

import account.AccountStore;
import app.compat.PaddingAnimator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.devicesettings.BluetoothSettingsFragment;
import entries.DefaultSettingsEntry;
import entries.IconSettingsEntry;
import entries.SettingsEntry;
import grid.EditableGridView;
import integration.AmazonAlexaFragment;
import integration.GoogleAssistantFragment;
import app.integration.HomeAssistantFragment;
import integration.HomeyFragment;
import app.integration.IftttFragment;
import integration.SkyFragment;
import app.integration.SlackFragment;
import app.jalvazo.ui.OverlayImageAdapter;
import app.jalvazo.ui.PagerBaseAdapter;
import settings.AppSettings;
import app.util.BuildUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.VersionChecks;
import app.util.ViewUtils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.pelraro.config.general.BaseSchema;
import com.solnenix.jalvazo.pelraro.config.general.BluetoothNotificationFragment;
import com.solnenix.jalvazo.pelraro.config.general.WidgetConfigFragment;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.general.WidgetWebSettingsFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.helpers.DeviceListHelper;
import com.solnenix.jalvazo.helpers.GuideHelper;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceAppWidgetMode;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.schedule.ScheduleEntryEditable;
import com.solnenix.jalvazo.services.NotificationService;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.ui.BaseFragment;
import com.solnenix.jalvazo.ui.PelraRoBaseFragment;
import com.solnenix.jalvazo.ui.IconListAdapter;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.device.widgets.schedule.AddScheduleEntryActivity;
import com.solnenix.jalvazo.ui.device.widgets.schedule.ScheduleActivity;
import com.solnenix.jalvazo.ui.store.StoreAppDetailsActivity;
import com.solnenix.jalvazo.ui.store.landing.StoreLandingContainerActivity;
import com.solnenix.jalvazo.ui.widget.DisableViewPagerClassic;
import com.solnenix.jalvazo.ui.widget.DropListenerLinearLayout;
import com.solnenix.jalvazo.ui.widget.DynamicGridView2;
import com.solnenix.jalvazo.ui.widget.HidableLinearLayout;
import com.solnenix.jalvazo.ui.widget.HidableSlidingDrawer;
import com.solnenix.jalvazo.ui.widget.PagerClickListener;
import com.solnenix.jalvazo.ui.widget.ScrollStateListener;
import com.solnenix.jalvazo.ui.widget.SquareImageButton;
import com.solnenix.jalvazo.ui.widget.SwipeableViewPager;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Host-facing fragment: onContainerChanged receives app changes from the config fragment, and
 * onClick serves the page forward and back buttons of the outer pager's pages; onAttach requires a
 * DeviceWidgetsActivity host because many methods cast getActivity() to it.
 */
public final class DeviceWidgetsFragment extends BaseFragment implements WidgetConfigFragment.ContainerChangeListener, View.OnClickListener {
    private static final String TAG = "DeviceWidgetsFragment";
    /**
     * Tags passed with WidgetManagerService requests for ordering, showing and setting a widget's
     * mode; the delete and clone requests are sent without a tag.
     */
    private static final String SERVICE_TAG_WIDGETS_SET_ORDER = "DeviceWidgetsFragment.SERVICE_TAG_WIDGETS_SET_ORDER";
    private static final String SERVICE_TAG_WIDGET_SHOW = "DeviceWidgetsFragment.SERVICE_TAG_WIDGET_SHOW";
    private static final String SERVICE_TAG_WIDGET_MODE_SET = "DeviceWidgetsFragment.SERVICE_TAG_WIDGET_MODE_SET";
    /**
     * Bundle key under which onSaveInstanceState stores the State parcel and restoreState reads it
     * back.
     */
    private static final String EXTRA_STATE = "DeviceWidgetsFragment.State";

    /**
     * Message code used by RefreshHandler; sendRefresh and scheduleRefresh remove any queued
     * message with this code first, so at most one refresh is pending.
     */
    private static final int UPDATE_TASK_ID = 1;
    /**
     * Milliseconds between periodic loads: each handled refresh message starts a load and queues
     * the next message 5000 ms later, so loads run about every five seconds while refreshing is
     * on.
     */
    private static final int UPDATE_DELAY = 5000;

    /**
     * Request code for StoreAppDetailsActivity; onActivityResult only reads the returned app when
     * this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_STORE_INFO = 1;

    private final String extraAppHost = ".extras.APP_HOST";
    private final String extraAppUuid = ".extras.APP_UUID";

    private TextView titleView;
    private SwipeableViewPager pager;
    private DynamicGridView2 appsGrid;
    private View rightArrow;
    private View leftArrow;

    /**
     * Main-looper handler that runs the repeating keep-on-screen runnable and the first guide's
     * deferred show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current keep-on-screen runnable; it reposts itself every 8000 ms until stopKeepOnScreen
     * removes and clears it, and onStop only removes it so onStart can post it again.
     */
    private Runnable pendingRunnable = null;
    private ScreenshotPagerAdapter pagerAdapterData;
    private WidgetListAdapter appsAdapter;
    private IconListAdapter moreAdapter;
    /**
     * Scroll offset of the apps grid, read from resources in onCreate, below which the activity
     * pane is kept in its default state and above which scroll direction toggles it.
     */
    private int threshold;
    /**
     * True between enterEditMode and exitEditMode; while set, periodic refreshing is stopped and
     * refreshWidgetList does not reapply the scroll selection.
     */
    private boolean loading;
    /**
     * Uptime at onCreate; the first onInfoLoaded subtracts it to report how long the screen took
     * to load.
     */
    private long startTime;
    /**
     * Cleared by the first onInfoLoaded so the load timing is sent once per fragment instance.
     */
    private boolean firstLoad = true;
    private ViewAnimator animator;
    private HidableLinearLayout settingsBar;
    private HidableLinearLayout clockBar;
    private EnterEditModeAction enterEditModeAction;
    private final ExitEditModeAction exitAction = new ExitEditModeAction();
    private Applicable currentModeAction;
    private ValueAnimator scrollAnimator;
    private GuideHelper guideHelper;
    private HidableSlidingDrawer drawer;
    private AppLoadingProgressDialog dDialog;
    private AppUninstallProgressDialog aAppDialog;
    private LocalBroadcastManager eventBus;
    private DeviceVO device;
    private ActivityWidgetPreference.ActivityPreferenceData activityPreferenceData;
    private AccountVO account;
    private DeviceInfoBluetooth bluetoothInfo;
    private RefreshHandler refreshHandler;
    private InfoLoadTask infoTask;
    private final BluetoothStateReceiver bluetoothReceiver = new BluetoothStateReceiver();

    /**
     * Saved in State; when false, scroll-direction changes on the apps grid no longer toggle the
     * activity pane. Edit mode sets it false and leaving edit mode sets it true.
     */
    private boolean pagerEnabled = true;

    /**
     * Flat, sorted list of PelraRoDisplayable built from every app's widgets by rebuildWidgetList;
     * both the grid and the screenshot pager show it, so a grid position and a pager page refer to
     * the same widget.
     */
    private List widgets;
    /**
     * ScheduleEntryInfo items, one per widget, rebuilt by buildScheduleEntries and handed to the
     * schedule screens.
     */
    private List scheduleEntries;
    private final ShowParams showParams = new ShowParams();
    /**
     * DeviceApp list from the latest load or restored state; widgets is always derived from it,
     * never edited on its own except by persistWidgetOrder.
     */
    private List apps;
    /**
     * Widget UUIDs in display order, parallel to widgets; sent to the device when the order
     * changes and written back into app indexes by applyWidgetOrder.
     */
    private List widgetOrder;

    /**
     * Set by persistWidgetOrder when a new order was sent; onSaveInstanceState then copies the
     * order into the apps' widget indexes before saving them.
     */
    private boolean orderChanged;

    private final WidgetManagerReceiver receiver = new WidgetManagerReceiver();

    /**
     * Last tapped entry on the integrations and extra-settings grids; a tap on the entry already
     * at this index opens its settings, any other tap only selects it. Both start at 0, so a first
     * tap on entry 0 opens settings at once.
     */
    private int phoneIndex = 0;
    private int moreIndex = 0;
    private String phoneTitle;
    private String moreTitle;
    private int selectedIndex;
    /**
     * Starts as "UNKNOWN" so the first real mode from the device always differs and is applied;
     * the values "auto" and "schedule" decide which drop bar edit mode shows and what a mode drop
     * does.
     */
    private String deviceMode = "UNKNOWN";
    /**
     * Whether the activity panel was hidden when the drawer opened or edit mode began; closing the
     * drawer and leaving edit mode pass it back to setActivityPaneVisible to restore that state.
     */
    private boolean moreVisible;
    /**
     * Which outer pager page is showing; it decides which adapter the inner pager holds and how
     * taps and page changes on the inner pager are handled.
     */
    private PageState pageState = PageState.APP_STATE;
    /**
     * Set by the widget manager receiver when a clone or delete finished; onInfoLoaded dismisses
     * the matching dialog when set, and showing a dialog clears it so an earlier flag cannot close
     * a new dialog.
     */
    private boolean duplicateFlag;
    private boolean deleteFlag;
    /**
     * UUID of the selected widget; it is the source of truth for the selection and selectedIndex
     * is recomputed from it whenever the list changes.
     */
    private String selectedUuid;

    private DisableViewPagerClassic pagerClassic;
    private ViewListPagerAdapter pagerAdapter;
    private SquareImageButton rightDrawerArrow;

    private List moreItems;
    private DynamicGridView2 moreGrid;

    private List phoneItems;
    private DynamicGridView2 phoneGrid;

    private OverlayImageAdapter moreAdapterData;
    private OverlayImageAdapter phoneAdapter;

    private View cycles0Area;
    private View cycles1Area;
    private View cycles2Area;
    private View cycles3Area;

    private View deleteArea;
    private View duplicateArea;
    private View clockArea;
    /**
     * Finger offset inside the touched grid cell, filled on ACTION_DOWN and used by pickHandler to
     * place the dragged item's rectangle.
     */
    private final Point touchOffset = new Point();
    /**
     * Bounds of the touched grid cell; its width and height size the drag rectangle while
     * dragging.
     */
    private final Rect hitRect = new Rect();
    private final Rect dragRect = new Rect();
    /**
     * Last content item (type 0) pressed on the grid; drop handlers act on it and dataObserver
     * uses its app limits to decide whether the delete area shows.
     */
    private PelraRoDisplayable touchedWidget;
    private DropListenerLinearLayout dropLayout;

    /**
     * On each frame of the padding animation started by animateToEnd, re-selects the last grid
     * item so the grid stays scrolled to the end while its bottom padding grows.
     */
    private final ValueAnimator.AnimatorUpdateListener scrollUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            appsGrid.setSelection(appsGrid.getCount() - 1);
        }
    };

    /**
     * Completes the step from the first guide to the second: when the padding animation ends, the
     * grid is pinned to its last item and the adapter shows the second guide.
     */
    private final Animator.AnimatorListener scrollListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The view or adapter can be gone by the time the animation ends, so the end action is
            // skipped then.
            if (appsGrid != null && appsAdapter != null) {
                int count = appsAdapter.getCount();
                appsGrid.setSelection(count - 1);
                appsAdapter.showGuide2();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Listener for the first guide; it chains to the second guide by scrolling the grid to the
     * end, or leaves edit mode when the chain stops.
     */
    private final GuideHelper.GuideListener appsGuideListener = new GuideHelper.GuideListener() {
        @Override
        public void onDismiss(boolean forced) {
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(true);
            }
            // The guide helper is detached and released before the next guide is prepared, so this
            // listener gets no further callbacks.
            guideHelper.setListener(null);
            guideHelper.release();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AppSettings settings = AppSettings.getInstance(activity);
                settings.setFirstGuideEnabled(false);
                // continue with the next guide after scrolling to the end of the grid
                if (!forced && settings.isSecondGuideEnabled() && animateToEnd()) {
                    // Returning here keeps edit mode on for the next guide; that guide's dismissal
                    // will call exitEditMode instead.
                    return;
                }
            }
            // Reached when the guide was dismissed by force, the second guide is off, the activity
            // is gone, or animateToEnd found no grid or adapter.
            exitEditMode();
        }

        @Override
        public void onShow(View guideView) {
            guideView.findViewById(R.id.guide_button_apps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guide's own button hides it through hideDelayed rather than closing it
                    // directly.
                    guideHelper.hideDelayed();
                }
            });
        }

        @Override
        public void onReady() {
            // Each guide runs in edit mode with outer swiping off. onDismiss restores swiping.
            enterEditMode();
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(false);
            }
        }
    };

    /**
     * Listener for the third and last guide; it turns that guide off in settings and leaves edit
     * mode, with no further guide to chain to.
     */
    private final GuideHelper.GuideListener phoneGuideListener = new GuideHelper.GuideListener() {
        @Override
        public void onDismiss(boolean forced) {
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(true);
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AppSettings.getInstance(activity).setThirdGuideEnabled(false);
            }
            exitEditMode();
        }

        @Override
        public void onShow(View guideView) {
            guideView.findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideHelper.hideDelayed();
                }
            });
        }

        @Override
        public void onReady() {
            enterEditMode();
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(false);
            }
        }
    };

    /**
     * Listener for the second guide; it shrinks the grid padding back from the extended size set
     * by animateToEnd, then asks the activity to show the third guide with phoneGuideListener.
     */
    private final GuideHelper.GuideListener moreGuideListener = new GuideHelper.GuideListener() {
        @Override
        public void onDismiss(boolean forced) {
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(true);
            }
            guideHelper.setListener(null);
            guideHelper.release();
            resetGridPadding();
            DeviceWidgetsActivity activity = (DeviceWidgetsActivity) getActivity();
            if (activity != null) {
                AppSettings settings = AppSettings.getInstance(activity);
                settings.setSecondGuideEnabled(false);
                // A forced dismissal, a disabled third guide or an activity that could not show
                // the overlay all fall through to exitEditMode.
                if (!forced && settings.isThirdGuideEnabled() && activity.showGuideOverlay(phoneGuideListener)) {
                    return;
                }
            }
            exitEditMode();
        }

        @Override
        public void onShow(View guideView) {
            guideView.findViewById(R.id.guide_button_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideHelper.hideDelayed();
                }
            });
        }

        @Override
        public void onReady() {
            enterEditMode();
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(false);
            }
        }
    };

    /**
     * Recomputes the delete area's visibility whenever the apps adapter reports a data change.
     * With a touched widget it shows only if the list has more than one widget and the app's
     * minimum is 0 or exceeded; for example minimum 1 with two widgets of that app shows it,
     * minimum 1 with one widget hides it.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // A touched widget with no app leaves the area hidden.
            int v = View.GONE;

            if (touchedWidget != null) {
                if (touchedWidget.app != null) {
                    List<DeviceAppWidget> dwList = touchedWidget.app.getWidgets();
                    int awCount = dwList == null ? 0 : dwList.size();
                    v = touchedWidget.app.getWidgetMinLimit();
                    v = widgets.size() > 1 && (v == 0 || awCount > v) ? View.VISIBLE : View.GONE;
                }
            } else if (widgets.size() > 1) {
                v = View.VISIBLE;
            }
            // Visibility is only set when it differs, avoiding a relayout on every data change.
            if (deleteArea.getVisibility() != v) {
                deleteArea.setVisibility(v);
            }
        }
    };

    public DeviceWidgetsFragment() {
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Finds selectedUuid in the adapter and moves the grid selection, checked item and pager page
     * to it, smoothly or at once. When the UUID is null or not found, falls back to position 0 and
     * adopts the first item's UUID. Example: a UUID matching item 3 sets selectedIndex to 3 and
     * shows pager page 3.
     */
    private void scrollToSelected(boolean smooth) {
        if (appsAdapter == null || appsGrid == null || pager == null) {
            return;
        }
        if (selectedUuid != null) {
            DeviceAppWidget widget;
            int count = appsAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // Items whose widget is null are passed over, so only real widgets can match.
                widget = ((PelraRoDisplayable) appsAdapter.getItem(i)).widget;
                if (widget != null && selectedUuid.equals(widget.getUuid())) {
                    selectedIndex = i;
                    if (smooth) {
                        appsGrid.smoothScrollToPosition(i);
                    } else {
                        appsGrid.setSelection(i);
                    }
                    appsGrid.setItemChecked(i, true);
                    pager.setCurrentItem(i);
                    return;
                }
            }
        }
        selectedIndex = 0;
        // With an empty adapter selectedUuid is left as it was, but position 0 is still selected
        // and checked.
        if (!appsAdapter.isEmpty()) {
            PelraRoDisplayable firstDisplayable = (PelraRoDisplayable) appsAdapter.getItem(0);
            selectedUuid = firstDisplayable.widget.getUuid();
        }
        appsGrid.setSelection(0);
        appsGrid.setItemChecked(0, true);
        pager.setCurrentItem(0);
    }

    /**
     * Rewrites widgetOrder in place so it matches the adapter's current item order, run when edit
     * mode starts. Only type 0 items write a UUID; entries past the item count are trimmed from
     * the end. Example: order [a, b, c] with adapter items [b, a] becomes [b, a, c] and is then
     * trimmed to [b, a].
     */
    private void syncWidgetUuids() {
        if (appsAdapter == null) {
            return;
        }
        List uuids = widgetOrder;
        List displayables = appsAdapter.getItems();
        if (displayables == null) {
            return;
        }
        int numDisplayables = displayables.size();
        // With no order yet, a list is created and stored so later code sees the same list object.
        if (uuids == null) {
            uuids = new ArrayList(numDisplayables);
            widgetOrder = uuids;
        }
        PelraRoDisplayable displayable;
        DeviceAppWidget widget;
        String uuid;
        for (int i = 0; i < numDisplayables; i++) {
            displayable = (PelraRoDisplayable) displayables.get(i);
            if (displayable.type == 0) {
                widget = displayable.widget;
                if (i < uuids.size()) {
                    uuid = widget.getUuid();
                    if (!uuids.get(i).equals(uuid)) {
                        uuids.set(i, widget.getUuid());
                    }
                } else {
                    uuids.add(widget.getUuid());
                }
            }
        }
        // Walks down from the end, dropping one entry per step until the list is no longer than
        // the adapter.
        for (int i = uuids.size(); i > numDisplayables; --i) {
            uuids.remove(uuids.get(i - 1));
        }
    }

    /**
     * Gives the first widget found with this UUID, across all apps, the given index; an unknown
     * UUID or an empty app list changes nothing. applyWidgetOrder calls it once per position.
     */
    private void setWidgetIndex(String uuid, int index) {
        List localApps = apps;
        if (localApps == null || localApps.isEmpty()) {
            return;
        }
        int numApps = localApps.size();
        for (int i = 0; i < numApps; i++) {
            List<DeviceAppWidget> appWidgets = ((DeviceApp) apps.get(i)).getWidgets();
            if (appWidgets != null && !appWidgets.isEmpty()) {
                int numWidgets = appWidgets.size();
                for (int j = 0; j < numWidgets; j++) {
                    DeviceAppWidget widget = appWidgets.get(j);
                    if (uuid.equals(widget.getUuid())) {
                        widget.setIndex(index);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads account, device, optional preference data and optional Bluetooth info from the
     * arguments. A null bundle, a missing account or a missing device throw; with no activity it
     * returns before reading anything. The account is pushed to AccountStore on every call, even
     * when unchanged.
     */
    private void readArguments(Bundle args) {
        if (args == null) {
            throw new RuntimeException("No arguments supplied");
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AccountVO oldAccount = this.account;
        AccountVO account = (AccountVO) args.getParcelable(".extras.EXTRA_ACCOUNT");
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is not passed or is null");
        }
        // Only a different account replaces the field; an equal one keeps the existing object.
        if (!account.equals(oldAccount)) {
            this.account = account;
        }
        AccountStore.getInstance(activity).setAccount(account);
        DeviceVO oldDevice = this.device;
        DeviceVO device = (DeviceVO) args.getParcelable(".extras.EXTRA_DEVICE");
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is not passed or is null");
        }
        // A new device updates the badge and, if its mode is non-empty, the mode. On a fresh
        // fragment the field is null, so the argument's device always counts as new and its mode
        // overrides any mode restored from saved state.
        if (!device.equals(oldDevice)) {
            this.device = device;
            if (!TextUtils.isEmpty(device.mode)) {
                setDeviceMode(device.mode);
            }
            updateDeviceInfo();
        }
        ActivityWidgetPreference.ActivityPreferenceData preference = (ActivityWidgetPreference.ActivityPreferenceData) args.getParcelable(
                "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA");
        // If apps are not loaded yet, applyPreference stores the data and setAppList applies it
        // after the next load.
        if (preference != null) {
            applyPreference(preference);
        }
        // Bluetooth info is optional; when present it feeds the notification and streaming
        // settings fragments.
        if (args.getParcelable("com.solnenix.jalvazo.ui.device.settings.EXTRA_DEVICE_INFO_BLUETOOTH") != null) {
            bluetoothInfo = (DeviceInfoBluetooth) args.getParcelable(
                    "com.solnenix.jalvazo.ui.device.settings.EXTRA_DEVICE_INFO_BLUETOOTH");
            Logger.info(DeviceWidgetsFragment.class.getSimpleName(),
                    "Device mac address: " + bluetoothInfo.getAddress());
        }
    }

    /**
     * Before onViewCreated titleView is null and this does nothing; refreshWidgetList applies the
     * badge again once the view exists.
     */
    private void updateDeviceInfo() {
        if (titleView != null) {
            DeviceListHelper.applyDeviceBadge(titleView, device);
        }
    }

    /**
     * Only a preference that actually replaced a widget triggers a rebuild; the view refresh is
     * skipped when the view does not exist yet.
     */
    void applyPreference(ActivityWidgetPreference.ActivityPreferenceData data) {
        if (applyPreferenceToApp(data)) {
            rebuildWidgetList();
            rebuildOrderList();
            if (getView() != null) {
                refreshWidgetList();
            }
        }
    }

    /**
     * Replaces, in the app whose package matches the container's app, the widget whose UUID
     * matches the container's widget, and returns true only then. Only the first app with that
     * package is examined. When apps are not loaded, the data is kept in activityPreferenceData
     * for later and false is returned.
     */
    private boolean applyPreferenceToApp(ActivityWidgetPreference.ActivityPreferenceData data) {
        if (apps != null) {
            List<DeviceAppWidget> widgets;
            // Clearing the stored data first means a deferred preference is applied at most once,
            // even though setAppList passes the stored object back in.
            activityPreferenceData = null;
            DeviceAppAndWidgetContainer container = data.widgetContainer;
            DeviceApp app;
            String packageName;
            for (int i = 0; i < apps.size(); ++i) {
                app = (DeviceApp) apps.get(i);
                packageName = container.app.getPackageName();
                if (packageName.equals(app.getPackageName())) {
                    widgets = app.getWidgets();
                    if (widgets != null) {
                        for (int j = 0; j < widgets.size(); ++j) {
                            String uuid = container.widget.getUuid();
                            if (uuid.equals(widgets.get(j).getUuid())) {
                                widgets.set(j, container.widget);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
            return false;
        } else {
            activityPreferenceData = data;
            return false;
        }
    }

    /**
     * Pushes widgets into the grid and screenshot adapters, creating them on the first call and
     * updating items afterwards, then fixes the selection, swipe state, pane state and config
     * fragment. Does nothing until activity, widgets, device and account are all present.
     */
    private void refreshWidgetList() {
        List localWidgets = widgets;
        FragmentActivity activity = getActivity();
        AccountVO account = this.account;
        DeviceVO device = this.device;
        if (activity != null && localWidgets != null && device != null && account != null) {
            DeviceListHelper.applyDeviceBadge(titleView, device);
            if (appsAdapter == null) {
                appsAdapter = new WidgetListAdapter(activity, appsGrid, device, guideHelper, appsGuideListener, moreGuideListener, deviceMode, selectedUuid,
                        localWidgets);
                appsAdapter.setDeviceMode(deviceMode);
                appsAdapter.registerDataSetObserver(dataObserver);

                AppSettings settings = AppSettings.getInstance(activity);
                // The first guide runs in edit mode with the grid scrolled to its end before the
                // guide appears.
                if (settings.isFirstGuideEnabled()) {
                    enterEditMode();
                    appsGrid.smoothScrollToPosition(appsAdapter.getCount());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appsAdapter.showGuide1();
                        }
                    }, 0 / appsGrid.getNumColumns() * 50L);
                }
                appsGrid.setAdapter(appsAdapter);
            } else {
                appsAdapter.setItems(localWidgets);
            }
            if (pagerAdapterData == null) {
                pagerAdapterData = new ScreenshotPagerAdapter(activity, device, localWidgets);
                pager.setAdapter(pagerAdapterData);
            } else {
                pagerAdapterData.updateItems(localWidgets);
            }
            // Clamps a stale index; for example index 5 with 3 items becomes 0.
            if (selectedIndex >= appsAdapter.getCount()) {
                selectedIndex = 0;
            }
            // In edit mode, or with no widgets, the current scroll and check state is left as it
            // is.
            if (!loading && !localWidgets.isEmpty()) {
                scrollToSelected(false);
            }
            updateSwipeState(localWidgets.size() > 1);

            // With the drawer closed and the grid scrolled less than threshold, the pane goes back
            // to its default state.
            if (!drawer.isOpened() && ViewUtils.getScrollOffset(appsGrid) < threshold) {
                setActivityPaneVisible(false);
            }
            // If the config fragment shows a widget whose UUID is in the list but whose widget or
            // app data changed, it gets fresh arguments; an unchanged widget, or a UUID no longer
            // listed, leaves it as it is.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.widget_config_container);
            if (fragment != null && fragment instanceof PelraRoBaseFragment) {
                PelraRoBaseFragment df = (PelraRoBaseFragment) fragment;
                DeviceAppWidget deviceAppWidget = df.getDeviceAppWidget();
                if (deviceAppWidget != null) {
                    String uuid;
                    PelraRoDisplayable displayable;
                    String appWidgetUuid;
                    for (int i = 0; i < localWidgets.size(); ++i) {
                        displayable = (PelraRoDisplayable) localWidgets.get(i);
                        appWidgetUuid = deviceAppWidget.getUuid();
                        uuid = displayable.widget.getUuid();
                        if (appWidgetUuid.equals(uuid)) {
                            boolean sameWidget = deviceAppWidget.equals(displayable.widget);
                            boolean sameApp = displayable.app.equals(df.getDeviceApp());
                            if (!sameWidget || !sameApp) {
                                Bundle args = WidgetConfigFragment.createArguments(displayable.widget, displayable.app, account, device.id);
                                df.onArgumentsChanged(args);
                                return;
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Flattens every app's widgets into widgets, reusing the existing list object, sorts it with
     * the displayables' own ordering and rebuilds schedule entries if supported. Picks a selection
     * when none exists: the first showing widget in app order, otherwise the first item after
     * sorting. A null app list leaves everything unchanged.
     */
    private void rebuildWidgetList() {
        List localApps = this.apps;
        if (localApps != null) {
            int apps = localApps.size();
            List localWidgets = this.widgets;
            if (localWidgets == null) {
                localWidgets = new ArrayList(apps);
                this.widgets = localWidgets;
            } else {
                localWidgets.clear();
            }
            int i;
            for (i = 0; i < apps; ++i) {
                DeviceApp app = (DeviceApp) localApps.get(i);
                List<DeviceAppWidget> widgets = app.getWidgets();
                if (widgets != null && !widgets.isEmpty()) {
                    PelraRoDisplayable displayable;
                    int numWidgets = widgets.size();
                    for (int j = 0; j < numWidgets; j++) {
                        displayable = new PelraRoDisplayable(widgets.get(j), app);
                        localWidgets.add(displayable);
                        // This check runs in app order before sorting, so the first showing widget
                        // of the earliest app wins, not the first one displayed.
                        if (selectedUuid == null && displayable.widget.isShowing()) {
                            selectedUuid = displayable.widget.getUuid();
                        }
                    }
                }
            }
            Collections.sort(localWidgets);
            if (device != null) {
                if (VersionChecks.supportsSchedule(device)) {
                    buildScheduleEntries();
                }
            }
            if (selectedUuid == null && !localWidgets.isEmpty()) {
                PelraRoDisplayable tempdisplayable = (PelraRoDisplayable) localWidgets.get(0);
                selectedUuid = tempdisplayable.widget.getUuid();
            }
        }
    }

    /**
     * Builds a new schedule list with one entry per widget; icon paths not starting with "http"
     * are turned into device URLs, others are kept. Reads the widgets field, so it must run after
     * that list is filled.
     */
    private void buildScheduleEntries() {
        // build schedule entries from all widgets
        List entries = scheduleEntries = new ArrayList<>();
        ScheduleEntryInfo scheduleInfo;
        for (PelraRoDisplayable displayable : (List<PelraRoDisplayable>) widgets) {
            scheduleInfo = new ScheduleEntryInfo(displayable);
            if (!displayable.app.getIcon().startsWith("http")) {
                scheduleInfo.setIconUrl(JalvaZo.buildDeviceUrl(device, displayable.app.getIcon()));
            }
            entries.add(scheduleInfo);
        }
    }

    /**
     * The pager's swipe follows the argument, while the arrows also need more than one widget; for
     * example enabled with one widget allows swiping but hides the arrows.
     */
    private void updateSwipeState(boolean enabled) {
        pager.setSwipeEnabled(enabled);
        enabled = enabled && widgets != null && widgets.size() > 1;
        setArrowsVisible(enabled);
    }

    private void setPagerEnabled(boolean enabled) {
        pager.setEnabled(enabled);
    }

    /**
     * Arrows become INVISIBLE rather than GONE, so they keep their layout space, and visibility is
     * only set when it differs.
     */
    private void setArrowsVisible(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        if (leftArrow.getVisibility() != visibility) {
            leftArrow.setVisibility(visibility);
        }
        if (rightArrow.getVisibility() != visibility) {
            rightArrow.setVisibility(visibility);
        }
    }

    /**
     * Builds the outer pager's second page: a streaming entry always, and a notifications entry
     * only on hardware version "2" with Bluetooth LE. Both start disabled and are enabled later by
     * setNotificationsEnabled and handleNotificationState. It must run after page 0 is added so
     * this page lands at index 1, and it needs device to be set.
     */
    private void setUpMoreGrid() {
        View view = View.inflate(getActivity(), R.layout.page_widgets_more, null);
        moreGrid = (DynamicGridView2) view.findViewById(R.id.more_grid);
        View localImageButton1 = (SquareImageButton) view.findViewById(R.id.page_forward);
        View localImageButton2 = (SquareImageButton) view.findViewById(R.id.page_back);

        moreItems = new ArrayList<>();

        SettingsEntry localIconSettingsEntry = new IconSettingsEntry();
        localIconSettingsEntry.setTitle(getString(R.string.widgets_music_streaming));
        localIconSettingsEntry.setIcon(R.drawable.ic_widgets_music_streaming);
        localIconSettingsEntry.setImage(R.drawable.img_widgets_music_streaming);
        localIconSettingsEntry.setActiveImage(R.drawable.img_widgets_music_streaming);
        // The variable holds FALSE, so both entries start with enabled false.
        Boolean disabled = Boolean.FALSE;
        localIconSettingsEntry.setEnabled(disabled);
        localIconSettingsEntry.setType(SettingsType.STREAMING_MUSIC_SETTINGS);
        moreItems.add(localIconSettingsEntry);
        // Entry order matters: index 0 is streaming and index 1, when present, is notifications,
        // which is what setNotificationsEnabled and handleNotificationState index into.
        if (VersionChecks.isHardwareVersion(device, "2")
                && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SettingsEntry localIconSettingsEntry2 = new IconSettingsEntry();
            localIconSettingsEntry2.setTitle(getString(R.string.widgets_notifications));
            localIconSettingsEntry2.setIcon(R.drawable.ic_widgets_notifications);
            localIconSettingsEntry2.setImage(R.drawable.img_widgets_notifications);
            localIconSettingsEntry2.setActiveImage(R.drawable.img_widgets_notifications);
            localIconSettingsEntry2.setEnabled(disabled);
            localIconSettingsEntry2.setType(SettingsType.NOTIFICATION_SETTINGS);
            moreItems.add(localIconSettingsEntry2);
        }
        Logger.info(TAG, "Firmware version: " + device.firmwareVersion);
        moreAdapter = new IconListAdapter(getContext(), 3, moreItems);
        moreGrid.setAdapter(moreAdapter);
        pagerAdapter.addView(view);
        pagerAdapter.notifyDataSetChanged();
        // This overlay adapter is what the inner pager shows while outer page 1 is selected.
        moreAdapterData = new OverlayImageAdapter(getContext(), moreItems);
        moreGrid.setOnItemClickListener((parent, itemView, position, id) -> onMoreItemClick(parent, itemView, position, id));

        // Called after both adapters exist, because enabling the entry notifies them.
        updateNotificationsItem();

        rightDrawerArrow.setOnClickListener(this);
        localImageButton2.setOnClickListener(this);
        localImageButton1.setOnClickListener(this);
    }

    /**
     * A tap on the entry already at moreIndex opens its settings; any other tap selects it,
     * remembers its title for the drawer and shows its page in the inner pager.
     */
    private void onMoreItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (position == moreIndex) {
            openSettingsForAction(null, ((SettingsEntry) moreItems.get(position)).getType());
        } else {
            moreIndex = position;
            moreTitle = (((SettingsEntry) moreItems.get(position)).getTitle());
            pager.setCurrentItem(position);
        }

    }

    /**
     * Builds the outer pager's third page: seven fixed integration entries, all enabled, shown
     * four per row. Each entry's type picks its settings screen in openSettingsForAction, and only
     * the back button is wired on this page.
     */
    private void setUpPhoneGrid() {
        View view = View.inflate(getActivity(), R.layout.page_widgets_phone, null);
        phoneGrid = (DynamicGridView2) view.findViewById(R.id.phone_grid);
        phoneItems = new ArrayList<>();

        SettingsEntry alexa_integration = new DefaultSettingsEntry();
        alexa_integration.setTitle("Amazon Alexa");
        alexa_integration.setIcon(R.drawable.ic_widgets_alexa);
        alexa_integration.setImage(R.drawable.img_widgets_alexa);
        Boolean enabled = Boolean.TRUE;
        alexa_integration.setEnabled(enabled);
        alexa_integration.setType(SettingsType.ALEXA_SETTINGS);
        phoneItems.add(alexa_integration);

        SettingsEntry google_assistant = new DefaultSettingsEntry();
        google_assistant.setTitle("Google Assistant");
        google_assistant.setIcon(R.drawable.ic_widgets_google_assistant);
        google_assistant.setImage(R.drawable.img_widgets_google_assistant);
        google_assistant.setEnabled(enabled);
        google_assistant.setType(SettingsType.GOOGLE_ASSISTANT_SETTINGS);
        phoneItems.add(google_assistant);

        SettingsEntry jalvazo_sky = new DefaultSettingsEntry();
        jalvazo_sky.setTitle("Acme Horizon");
        jalvazo_sky.setIcon(R.drawable.ic_widgets_horizon);
        jalvazo_sky.setImage(R.drawable.img_widgets_horizon);
        jalvazo_sky.setEnabled(enabled);
        jalvazo_sky.setType(SettingsType.JALVAZO_SKY);
        phoneItems.add(jalvazo_sky);

        SettingsEntry homeAssistantIntegration = new DefaultSettingsEntry();
        homeAssistantIntegration.setTitle("Home Assistant");
        homeAssistantIntegration.setIcon(R.drawable.ic_widgets_home_assistant);
        homeAssistantIntegration.setImage(R.drawable.img_widgets_integration);
        homeAssistantIntegration.setEnabled(enabled);
        homeAssistantIntegration.setType(SettingsType.HOME_ASSISTANT_SETTINGS);
        phoneItems.add(homeAssistantIntegration);

        SettingsEntry homey_settings = new DefaultSettingsEntry();
        homey_settings.setTitle("Homey");
        homey_settings.setIcon(R.drawable.ic_widgets_homey);
        homey_settings.setImage(R.drawable.img_widgets_integration);
        homey_settings.setEnabled(enabled);
        homey_settings.setType(SettingsType.HOMEY_SETTINGS);
        phoneItems.add(homey_settings);

        SettingsEntry ifttt_integration = new DefaultSettingsEntry();
        ifttt_integration.setTitle("IFTTT");
        ifttt_integration.setIcon(R.drawable.ic_widgets_ifttt);
        ifttt_integration.setImage(R.drawable.img_widgets_integration);
        ifttt_integration.setEnabled(enabled);
        ifttt_integration.setType(SettingsType.IFTTT_SETTINGS);
        phoneItems.add(ifttt_integration);

        SettingsEntry slack_integration = new DefaultSettingsEntry();
        slack_integration.setTitle("Slack");
        slack_integration.setIcon(R.drawable.ic_widgets_slack);
        slack_integration.setImage(R.drawable.img_widgets_slack);
        slack_integration.setEnabled(enabled);
        slack_integration.setType(SettingsType.SLACK_SETTINGS);
        phoneItems.add(slack_integration);

        IconListAdapter localIconListAdapter = new IconListAdapter(getContext(), 4, phoneItems);
        phoneGrid.setAdapter(localIconListAdapter);
        pagerAdapter.addView(view);
        pagerAdapter.notifyDataSetChanged();
        SquareImageButton localImageButton = (SquareImageButton) view.findViewById(R.id.page_back);
        localImageButton.setOnClickListener(this);
        // This overlay adapter is what the inner pager shows while outer page 2 is selected.
        phoneAdapter = new OverlayImageAdapter(getContext(), phoneItems);

        phoneGrid.setOnItemClickListener((parent, itemView, position, id) -> onPhoneItemClick(parent, itemView, position, id));
    }

    /**
     * Same select-then-open rule as the extra-settings grid: the first tap on an entry selects it
     * and moves the inner pager, a second tap opens its settings.
     */
    private void onPhoneItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (position == phoneIndex) {
            openSettingsForAction(null, ((SettingsEntry) phoneItems.get(position)).getType());
        } else {
            phoneIndex = position;
            String listItem = ((SettingsEntry) phoneItems.get(position)).getTitle();
            phoneTitle = listItem;
            pager.setCurrentItem(position);
        }
    }

    /**
     * Moves the inner pager back one page, wrapping from the first to the last; for example at
     * page 0 of 4 it goes to page 3. A single page does nothing.
     */
    private void onPreviousClick(View view) {
        int currentItem = pager.getCurrentItem();
        PagerBaseAdapter adapter = (PagerBaseAdapter) pager.getAdapter();
        if (adapter != null && adapter.getItemCount() > 1) {
            int previous = currentItem == 0 ? adapter.getItemCount() - 1 : currentItem - 1;
            pager.setCurrentItem(previous);
        }
    }

    /**
     * Moves the inner pager forward one page, wrapping from the last to the first; for example at
     * page 3 of 4 it goes to page 0.
     */
    private void onNextClick(View view) {
        int currentItem = pager.getCurrentItem();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null && adapter.getCount() > 1) {
            int next = currentItem == adapter.getCount() - 1 ? 0 : currentItem + 1;
            pager.setCurrentItem(next);
        }
    }

    /**
     * Restores selection, mode, apps, schedule entries, pane flags, pending preference data and
     * display state, then rebuilds widgets from the restored apps so onViewCreated can show them
     * before any network load.
     */
    private void restoreState(Bundle inState) {
        if (inState != null) {
            State state = (State) inState.getParcelable(EXTRA_STATE);
            if (state != null) {
                selectedUuid = state.selectedUuid;
                selectedIndex = state.selectedIndex;
                deviceMode = state.deviceMode;
                apps = state.apps;
                scheduleEntries = state.scheduleEntries;
                moreVisible = state.moreVisible;
                pagerEnabled = state.pagerEnabled;
                activityPreferenceData = state.activityPreferenceData;
                showParams.copyFrom(state.showParams);
                rebuildWidgetList();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store details screen returns the updated app, which replaces the one with the same
        // package name.
        if (requestCode == REQUEST_CODE_STORE_INFO && resultCode == Activity.RESULT_OK) {
            DeviceApp app = (DeviceApp) data.getParcelableExtra("com.solnenix.jalvazo.ui.store.EXTRA_DEVICE_APP");
            if (app != null) {
                replaceApp(app);
            }
        }
    }

    @Override
    public void onArgumentsChanged(Bundle args) {
        if (args != null) {
            readArguments(args);
        }
    }

    /**
     * Many methods cast the host to DeviceWidgetsActivity, so any other host is rejected here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null && !(activity instanceof DeviceWidgetsActivity)) {
            throw new RuntimeException("Can only be attached to DeviceWidgetsActivity");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.page_forward:
                // The forward button advances the outer pager while it is not on its last page.
                // The back button stops at index 0.
                if (pagerClassic.getCurrentItem() < pagerAdapter.getCount() - 1) {
                    ViewPager mainPager = pagerClassic;
                    mainPager.setCurrentItem(mainPager.getCurrentItem() + 1, true);
                }
                break;
            case R.id.page_back:
                if (pagerClassic.getCurrentItem() != 0) {
                    ViewPager mainPager = pagerClassic;
                    mainPager.setCurrentItem(mainPager.getCurrentItem() - 1, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the start time, restores saved state, reads arguments and registers the widget
     * manager receiver. restoreState runs before readArguments, so a non-empty mode from the
     * arguments' device replaces the restored mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = SystemClock.uptimeMillis();
        restoreState(savedInstanceState);

        threshold = getResources().getInteger(R.integer.widgets_scroll_threshold);

        if (getActivity() != null) {
            eventBus = LocalBroadcastManager.getInstance(getActivity());
        }
        if (refreshHandler == null) {
            refreshHandler = new RefreshHandler(this);
        }

        readArguments(getArguments());

        // Registered on the local broadcast manager until onDestroy, so delete and clone results
        // are still received while the fragment is stopped.
        eventBus.registerReceiver(receiver, receiver.receiverFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The widget menu is only offered while the drawer is open and a widget is selected.
        if (drawer.isOpened() && selectedUuid != null) {
            inflater.inflate(R.menu.widget_selected, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The content layout goes inside an animated container whose ViewAnimator switches to
        // child 1 once showContent is called.
        View view = inflater.inflate(R.layout.fragment_animated, container, false);

        inflater.inflate(R.layout.fragment_device_widgets, (ViewGroup) view.findViewById(R.id.fragment_content_container), true);

        return view;
    }

    /**
     * Wires up the whole view: guide helper, outer three-page pager, inner pager, drawer, arrows,
     * apps grid with drag and drop, drop targets and the initial config fragment, then fills the
     * adapters with refreshWidgetList.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DeviceWidgetsActivity activity = (DeviceWidgetsActivity) getActivity();
        if (activity == null) {
            return;
        }

        guideHelper = activity.getGuideHelper();
        guideHelper.setGuideLayoutId(R.layout.guide_view_widgets);
        guideHelper.setListener(appsGuideListener);

        animator = (ViewAnimator) view.findViewById(R.id.fragment_animator);
        // A value of -1 means nothing was saved, so the layout's default child stays.
        int displayedChild = showParams.displayedChild;
        if (displayedChild != -1) {
            ViewUtils.setDisplayedChildIfChanged(animator, displayedChild);
        }
        settingsBar = (HidableLinearLayout) view.findViewById(R.id.widgets_settings_bar);
        cycles0Area = view.findViewById(R.id.widgets_cycles0_area);
        cycles1Area = view.findViewById(R.id.widgets_cycles1_area);
        cycles2Area = view.findViewById(R.id.widgets_cycles2_area);
        cycles3Area = view.findViewById(R.id.widgets_cycles3_area);

        pager = (SwipeableViewPager) view.findViewById(R.id.widgets_pager);

        clockBar = (HidableLinearLayout) view.findViewById(R.id.widgets_clock_bar);
        clockArea = clockBar.findViewById(R.id.widgets_clock_area);

        pagerClassic = (DisableViewPagerClassic) view.findViewById(R.id.widgets_pager_classic);
        // controlView is page 0 of the outer pager and holds the apps grid; its forward button
        // lets the user reach the extra-settings page.
        View controlView = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            controlView = View.inflate(getActivity(), R.layout.page_widgets_apps, null);
        }
        if (controlView != null) {
            rightDrawerArrow = (SquareImageButton) controlView.findViewById(R.id.page_forward);
        }
        pagerAdapter = new ViewListPagerAdapter();
        pagerAdapter.addView(controlView);
        pagerClassic.setAdapter(pagerAdapter);
        pagerClassic.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Pairs each outer page with an inner-pager adapter and state: page 0 shows widget
            // screenshots, page 1 the extra-settings entries under PHONE_STATE, page 2 the
            // integrations under MORE_STATE. Pages 1 and 2 restore their remembered entry index.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        pageState = PageState.APP_STATE;
                        pager.setAdapter(pagerAdapterData);
                        setArrowsVisible(true);
                        setActivityPaneVisible(false);
                        break;
                    case 1:
                        pageState = PageState.PHONE_STATE;
                        pager.setAdapter(moreAdapterData);
                        pager.setCurrentItem(moreIndex);
                        // With a single entry, such as a device without the notifications entry,
                        // the arrows are hidden.
                        if (moreAdapterData.getItemCount() == 1) {
                            setArrowsVisible(false);
                        } else {
                            setArrowsVisible(true);
                        }
                        setActivityPaneVisible(true);
                        break;
                    case 2:
                        pageState = PageState.MORE_STATE;
                        pager.setAdapter(phoneAdapter);
                        pager.setCurrentItem(phoneIndex);
                        if (phoneAdapter.getItemCount() == 1) {
                            setArrowsVisible(false);
                        } else {
                            setArrowsVisible(true);
                        }
                        setActivityPaneVisible(true);
                        break;
                }
            }
        });
        pagerAdapter.notifyDataSetChanged();

        // The more and phone pages are added in this order, which fixes them at outer indexes 1
        // and 2.
        appsGrid = (DynamicGridView2) controlView.findViewById(R.id.apps_grid);
        setUpMoreGrid();
        setUpPhoneGrid();

        drawer = (HidableSlidingDrawer) view.findViewById(R.id.widgets_drawer);
        // The drawer starts hidden and hides again when closed; the show-settings methods unhide
        // it before opening.
        drawer.setHidden(true, true);
        drawer.setHideWhenClosed(true);
        drawer.setHidableSlidingDrawerListener(new HidableSlidingDrawer.HidableSlidingDrawerListener() {
            @Override
            public void onDrawerOpened() {
                // Records whether the panel was hidden when the drawer opened; if it was not, it
                // is hidden now, and onDrawerClosed passes the recorded value back.
                moreVisible = canOpenDrawer();
                if (!moreVisible) {
                    setActivityPaneVisible(true);
                }
                updateSwipeState(false);
                // While the drawer is open, swiping and periodic loads stop and the toolbar menu
                // is hidden.
                refreshHandler.stopRefreshing();
                final DeviceWidgetsActivity mainActivity = (DeviceWidgetsActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.setMenuHidden(true);
                    // On the widgets page the title becomes the selected widget's app title and
                    // that widget is kept on the device's screen; on the other pages the
                    // remembered entry title is used.
                    if (pageState == PageState.APP_STATE) {
                        if (selectedUuid != null && widgets != null) {
                            PelraRoDisplayable displayable = findWidgetByUuid(selectedUuid);
                            if (displayable != null) {
                                mainActivity.setTitle(displayable.app.getTitle());
                                keepWidgetOnScreen(displayable);
                            }
                        }
                    } else {
                        String title;
                        if (pageState == PageState.PHONE_STATE) {
                            // PHONE_STATE pairs with moreTitle, matching outer page 1, which shows
                            // the extra-settings entries.
                            title = moreTitle;
                        } else {
                            title = phoneTitle;
                        }
                        if (title != null) {
                            mainActivity.setTitle(title);
                        }
                    }
                    AnalyticsUtils.getTracker(mainActivity).setScreenName("Device Widget Settings");
                }
            }

            @Override
            public void onDrawerClosed() {
                setActivityPaneVisible(moreVisible);
                // Swiping comes back only when the inner pager holds a PagerBaseAdapter with more
                // than one item.
                if ((pager.getAdapter() instanceof PagerBaseAdapter) && ((PagerBaseAdapter) pager.getAdapter()).getItemCount() > 1) {
                    updateSwipeState(true);
                }
                refreshHandler.startRefreshing();
                DeviceWidgetsActivity mainActivity = (DeviceWidgetsActivity) getActivity();
                if (mainActivity != null) {
                    AnalyticsUtils.getTracker(mainActivity).setScreenName(mainActivity.getGAScreenName());
                    mainActivity.setMenuHidden(false);
                    // Closing restores the device name as title and stops the repeating
                    // show-on-device runnable.
                    mainActivity.setTitle(device.name);
                    stopKeepOnScreen();
                }
            }
        });
        // Keeps up to eight pages on each side alive so nearby screenshots are not rebuilt while
        // swiping.
        pager.setOffscreenPageLimit(8);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // On the widgets page a new page shows that widget on the device and moves the grid
            // selection to it; with the drawer open, the drawer switches to the new widget's
            // settings. On the other pages only the matching grid is checked and scrolled.
            @Override
            public void onPageSelected(int position) {
                if (pageState == PageState.APP_STATE) {
                    PelraRoDisplayable displayable = (PelraRoDisplayable) appsAdapter.getItem(position);
                    if (displayable.type == 0) {
                        showWidgetOnDevice(displayable);
                        selectedIndex = position;
                        selectedUuid = displayable.widget.getUuid();
                        appsGrid.setItemChecked(position, true);
                        appsGrid.smoothScrollToPosition(position);
                        if (drawer.isOpened()) {
                            // The grid and pager share the widgets order, so the pager position is
                            // used directly as a grid position.
                            PelraRoDisplayable pelraRoDisplay = (PelraRoDisplayable) appsGrid.getItemAtPosition(position);
                            if (pelraRoDisplay != null) {
                                openSettingsForAction(pelraRoDisplay, SettingsType.APP_SETTINGS);
                            }
                        }
                    }
                } else if (pageState == PageState.PHONE_STATE) {
                    moreGrid.setItemChecked(position, true);
                    moreGrid.smoothScrollToPosition(position);
                } else if (pageState == PageState.MORE_STATE) {
                    phoneGrid.setItemChecked(position, true);
                    phoneGrid.smoothScrollToPosition(position);
                }

            }
        });

        // A tap on the pager closes an open drawer; otherwise it opens settings for the widget or
        // entry shown on the current page.
        pager.setOnTouchListener(new PagerClickListener() {
            @Override
            public void onPageClick(ViewPager viewPager) {

                if (drawer.isOpened()) {
                    drawer.animateClose();
                } else {
                    int position;
                    if (pageState == PageState.APP_STATE) {
                        position = viewPager.getCurrentItem();
                        PelraRoDisplayable pelraRoDisplayable = (PelraRoDisplayable) appsGrid.getItemAtPosition(position);
                        openSettingsForAction(pelraRoDisplayable, SettingsType.APP_SETTINGS);
                    } else {
                        // PHONE_STATE pairs with moreItems and MORE_STATE with phoneItems,
                        // matching how onPageSelected assigned the adapters.
                        List currentItems = (pageState == PageState.PHONE_STATE) ? moreItems : phoneItems;
                        position = pager.getCurrentItem();
                        openSettingsForAction(null, ((SettingsEntry) currentItems.get(position)).getType());
                    }
                }

            }
        });

        leftArrow = view.findViewById(R.id.widgets_arrow_left);
        leftArrow.setOnClickListener(this::onPreviousClick);
        rightArrow = view.findViewById(R.id.widgets_arrow_right);
        rightArrow.setOnClickListener(this::onNextClick);

        appsGrid.setWobbleInEditMode(false);
        // Long-press starts dragging; edit mode changes come back through onEditModeChanged.
        appsGrid.setOnItemLongClickListener((parent, itemView, position, id) -> onWidgetLongClick(parent, itemView, position, id));

        appsGrid.setOnEditModeChangeListener(isActive -> onEditModeChanged(isActive));
        appsGrid.setOnDragListener(new EditableGridView.DragListener() {
            @Override
            public void onDragPositionsChanged(int from, int to) {
            }

            @Override
            public void onDragStarted(int where) {
                PelraRoDisplayable displayable = (PelraRoDisplayable) appsGrid.getItemAtPosition(where);
                List<DeviceAppWidget> dwList = displayable.app.getWidgets();
                int awCount = dwList == null ? 0 : dwList.size();
                int iac = displayable.app.getWidgetInstallLimit();
                boolean canDuplicate = awCount < iac;
                iac = displayable.app.getWidgetMinLimit();
                boolean canDelete = iac == 0 || awCount > iac;

                duplicateArea.setVisibility(canDuplicate ? View.VISIBLE : View.GONE);
                deleteArea.setVisibility(canDelete ? View.VISIBLE : View.GONE);

                // The toolbar is hidden and outer swiping stopped only when at least one action
                // area is shown.
                if (canDuplicate || canDelete) {
                    DeviceWidgetsActivity widgetsActivity = (DeviceWidgetsActivity) getActivity();
                    if (widgetsActivity != null) {
                        widgetsActivity.hideToolbar();
                    }
                    if (pagerClassic != null) {
                        pagerClassic.setSwipeEnabled(false);
                    }
                }
            }
        });

        appsGrid.setOnDropListener(() -> onDropCompleted());

        appsGrid.setOnItemClickListener((parent, itemView, position, id) -> onAppItemClick(parent, itemView, position, id));

        // Records where the finger went down for later drop picking, and toggles the activity pane
        // by scroll direction once the grid is scrolled past threshold and swiping is allowed.
        appsGrid.setOnTouchListener(new ScrollStateListener(activity) {
            // Stores the finger's offset within the touched cell and leaves that cell's bounds in
            // hitRect. Example: cell at left 100 and top 200 touched at 130, 260 gives offset 30,
            // 60. An invalid or off-screen position gives offset 0, 0.
            private void updateTouchOffset(AdapterView<?> gridView, int position, MotionEvent ev) {
                if (position != View.NO_ID && position >= 0 && position < appsAdapter.getCount()) {
                    View selectedView = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                    if (selectedView != null) {
                        selectedView.getHitRect(hitRect);
                        int x = (int) ev.getX() - hitRect.left;
                        int y = (int) ev.getY() - hitRect.top;
                        touchOffset.set(x, y);
                    } else {
                        touchOffset.set(0, 0);
                    }
                } else {
                    touchOffset.set(0, 0);
                }
            }

            @Override
            protected void onDirectionChanged(int direction) {
                if (pagerEnabled && ViewUtils.getScrollOffset(appsGrid) >= threshold) {
                    switch (direction) {
                        // Direction 1 passes true and direction 2 passes false to
                        // setActivityPaneVisible; any other value is only logged.
                        case 1:
                            setActivityPaneVisible(true);
                            break;
                        case 2:
                            setActivityPaneVisible(false);
                            break;
                        default:
                            Logger.warn("SwipeDirectionTouchL-r", "mAppsGridView onDirectionChanged: unexpected direction: " + direction);
                            break;
                    }
                }

            }

            @Override
            public boolean onTouch(View touchedView, MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    int pos = appsGrid.pointToPosition(((int) ev.getX()), (int) ev.getY());
                    updateTouchOffset(appsGrid, pos, ev);
                    if (pos == AdapterView.INVALID_POSITION) {
                        Logger.warn("mAppsGridView.OnTouchL", "Touched position is INVALID_POSITION");
                    } else if (pos >= 0 && pos < appsAdapter.getCount()) {
                        PelraRoDisplayable displayable = (PelraRoDisplayable) appsGrid.getItemAtPosition(pos);
                        if (displayable.type == 0) {
                            // Only content items become the touched widget; touching any other
                            // item keeps the previous one.
                            touchedWidget = displayable;
                        }
                    } else {
                        Logger.warn("mAppsGridView.OnTouchL", "Touched position is out of  mAppsGridAdapter bounds");
                    }
                }
                // The base listener still gets every event, so direction tracking keeps working.
                return super.onTouch(touchedView, ev);
            }
        });

        dropLayout = (DropListenerLinearLayout) view.findViewById(R.id.widgets_drop_layout);
        duplicateArea = view.findViewById(R.id.widgets_duplicate_area);
        deleteArea = view.findViewById(R.id.widgets_delete_area);
        titleView = (TextView) view.findViewById(R.id.widgets_title);
        dropLayout.addDragListener(new DropListenerLinearLayout.DragListener() {
            // The handlers are created once per listener and reused for every drag event.
            private final DragHandler reorderDragHandler = new ReorderDropHandler();
            private final DragHandler noopDragHandler = new NoopDropHandler();
            private final DragHandler duplicateDragHandler = new DuplicateDropHandler();
            private final DragHandler deleteDragHandler = new DeleteDropHandler();
            private final DragHandler dta = new DragToCycles0Handler();
            private final DragHandler dtb = new DragToCycles1Handler();
            private final DragHandler dtc = new DragToCycles2Handler();
            private final DragHandler dtd = new DragToCycles3Handler();
            private final DragHandler dtClock = new DragToClockHandler();
            private final int[] screenPos = new int[2];

            // the dragged item's bounds decide which drop target is hit
            private DragHandler pickHandler(MotionEvent ev) {
                // Example: raw touch at 500, 800 with offset 30, 60 and a 200 by 150 cell gives
                // the rectangle 470, 740 to 670, 890.
                int left = ((int) ev.getRawX()) - touchOffset.x;
                int top = ((int) ev.getRawY()) - touchOffset.y;
                int right = hitRect.right - hitRect.left + left;
                int bottom = hitRect.bottom - hitRect.top + top;
                dragRect.set(left, top, right, bottom);
                // The order of checks sets priority: cycle areas, then clock, then the grid itself
                // (no action), then visible duplicate or delete areas by overlap; anywhere else
                // counts as a reorder drop. screenPos is scratch space for the target's screen
                // position.
                if (ViewUtils.isRectCenterBelowTop(dragRect, screenPos, cycles0Area)) {
                    return dta;
                } else if (ViewUtils.isRectCenterBelowTop(dragRect, screenPos, cycles1Area)) {
                    return dtb;
                } else if (ViewUtils.isRectCenterBelowTop(dragRect, screenPos, cycles2Area)) {
                    return dtc;
                } else if (ViewUtils.isRectCenterBelowTop(dragRect, screenPos, cycles3Area)) {
                    return dtd;
                } else if (ViewUtils.isRectCenterBelowTop(dragRect, screenPos, clockArea)) {
                    return dtClock;
                } else if (ViewUtils.isRectCenterInside(dragRect, screenPos, appsGrid)) {
                    return noopDragHandler;
                } else if ((duplicateArea.getVisibility() == View.VISIBLE) && ViewUtils.isRectOverlapping(dragRect, screenPos, duplicateArea)) {
                    if (duplicateArea.getVisibility() == View.VISIBLE) {
                        return duplicateDragHandler;
                    }
                    return deleteDragHandler;
                } else if ((deleteArea.getVisibility() == View.VISIBLE) && ViewUtils.isRectOverlapping(dragRect, screenPos, deleteArea)) {
                    if (deleteArea.getVisibility() == View.VISIBLE) {
                        return deleteDragHandler;
                    }
                    return duplicateDragHandler;
                }
                return reorderDragHandler;
            }

            @Override
            public boolean onRelease(MotionEvent event) {
                final DragHandler handler = pickHandler(event);
                handler.onDrop();
                duplicateArea.setActivated(false);
                deleteArea.setActivated(false);
                cycles0Area.setActivated(false);
                cycles1Area.setActivated(false);
                cycles2Area.setActivated(false);
                cycles3Area.setActivated(false);
                clockArea.setActivated(false);
                return true;
            }

            @Override
            public boolean onDrag(MotionEvent event) {
                final DragHandler handler = pickHandler(event);
                handler.onHover();
                return false;
            }
        });
        // When the drop layout leaves edit mode, the grid is taken out of edit mode as well.
        dropLayout.setOnEditModeChangeListener(this::onItemEditModeChanged);

        // The default config fragment is added only on first creation, since after recreation the
        // child fragment manager restores the previous one.
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentById(R.id.widget_config_container) == null) {
                BaseActivity mainActivity = (BaseActivity) getActivity();
                if (mainActivity != null && mainActivity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().add(R.id.widget_config_container, WidgetConfigFragment.newInstance(mainActivity)).commit();
                }
            }
        }

        refreshWidgetList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Before saving, a pending order is written into the apps' widget indexes, so the restored app
     * list carries the user's order.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        State state = new State();
        state.selectedUuid = selectedUuid;
        state.selectedIndex = selectedIndex;
        state.deviceMode = deviceMode;
        if (orderChanged) {
            applyWidgetOrder();
        }
        state.apps = apps;
        state.scheduleEntries = scheduleEntries;
        state.showParams = showParams;
        state.moreVisible = moreVisible;
        state.pagerEnabled = pagerEnabled;
        state.activityPreferenceData = activityPreferenceData;
        outState.putParcelable(EXTRA_STATE, state);
    }

    /**
     * Registers the Bluetooth receiver, resumes periodic loads unless the drawer is open, and
     * reposts the keep-on-screen runnable if one was active.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE");
        bluetoothReceiver.register(requireContext(), filter);
        if (!drawer.isOpened()) {
            refreshHandler.startRefreshing();
        }
        postKeepOnScreen();
    }

    /**
     * Pauses the repeating work started in onStart; pendingRunnable keeps its value so onStart can
     * post it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeKeepOnScreenCallbacks();
        refreshHandler.stopRefreshing();
        if (bluetoothReceiver.registered) {
            bluetoothReceiver.unregister(getContext());
        }
    }

    /**
     * Cancels the padding animation, closes both progress dialogs, stops loading and detaches the
     * receiver and data observer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }

        dismissDeleteDialog();
        dismissDuplicateDialog();

        refreshHandler.stopRefreshing();
        cancelInfoLoad();
        eventBus.unregisterReceiver(receiver);

        BaseAdapter adapter = appsAdapter;
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.widget_store_info) {
            return super.onOptionsItemSelected(item);
        }
        // Opens store details for the selected widget's app; the item counts as handled even when
        // nothing is launched.
        if (!TextUtils.isEmpty(selectedUuid) && device != null) {
            PelraRoDisplayable displayable = findWidgetByUuid(selectedUuid);
            if (displayable != null && displayable.app != null) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    StoreAppDetailsActivity.launchFromFragment(this, activity, displayable.app, device.id, REQUEST_CODE_STORE_INFO);
                }
            }
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.widget_store_info) != null) {
            // The store info item is only shown on the widgets page.
            if (pageState == PageState.APP_STATE) {
                menu.findItem(R.id.widget_store_info).setVisible(true);
            } else {
                menu.findItem(R.id.widget_store_info).setVisible(false);
            }
        }
        Logger.info(TAG, "onPrepareOptionsMenu");
    }

    /**
     * An app changed by the config fragment replaces the loaded one, and inner swiping stops.
     */
    @Override
    public void onContainerChanged(DeviceAppAndWidgetContainer container) {
        replaceApp(container.app);
        updateSwipeState(false);
    }

    /**
     * Scrolls the grid to its end and animates its bottom padding from the current value to the
     * extended size, starting after a delay of 20 ms per full row. Example: 12 items in 4 columns
     * gives a 60 ms delay. Returns false without a grid or adapter, letting the guide listener
     * leave edit mode instead.
     */
    boolean animateToEnd() {
        if (appsGrid != null && appsAdapter != null) {
            // A running padding animation is cancelled first so two animations do not fight over
            // the padding.
            if (scrollAnimator != null && scrollAnimator.isRunning()) {
                scrollAnimator.cancel();
            }
            int count = appsAdapter.getCount();
            appsGrid.smoothScrollToPosition(count);
            int[] paddings = new int[2];
            View view = appsGrid;
            paddings[0] = view.getPaddingBottom();
            paddings[1] = (int) appsGrid.getResources().getDimension(R.dimen.widgets_grid_padding_bottom_extended);
            scrollAnimator = PaddingAnimator.ofPadding(view, 8, paddings);
            scrollAnimator.addListener(scrollListener);
            scrollAnimator.addUpdateListener(scrollUpdateListener);
            scrollAnimator.setStartDelay((count / appsGrid.getNumColumns()) * 20L);
            scrollAnimator.start();
            return true;
        }
        return false;
    }

    /**
     * Animates the grid's bottom padding back to the normal size, undoing animateToEnd.
     */
    void resetGridPadding() {
        if (appsGrid != null && appsAdapter != null) {
            if (scrollAnimator != null && scrollAnimator.isRunning()) {
                scrollAnimator.cancel();
            }
            int[] paddings = new int[2];
            View view = appsGrid;
            paddings[0] = view.getPaddingBottom();
            paddings[1] = (int) appsGrid.getResources().getDimension(R.dimen.widgets_grid_padding_bottom);
            scrollAnimator = PaddingAnimator.ofPadding(view, 8, paddings);
            scrollAnimator.start();
        }
    }

    /**
     * Passes the flag straight to the activity's setPanelHidden, so true hides the panel.
     */
    void setActivityPaneVisible(boolean value) {
        DeviceWidgetsActivity dwa = (DeviceWidgetsActivity) getActivity();
        if (dwa != null) {
            dwa.setPanelHidden(value);
        }
    }

    void setSwipeAllowed(boolean allowed) {
        pagerEnabled = allowed;
    }

    void closeDrawer() {
        if (drawer != null) {
            drawer.animateClose();
        }
    }

    /**
     * The enter action is created on first use and reused; the exit action is created with the
     * fragment.
     */
    private EnterEditModeAction getEnterEditModeAction() {
        if (enterEditModeAction == null) {
            enterEditModeAction = new EnterEditModeAction();
        }
        return enterEditModeAction;
    }

    /**
     * Used by the guides: marks edit mode and stops periodic loads; a second call while already in
     * edit mode does nothing.
     */
    void enterEditMode() {
        if (!loading) {
            loading = true;
            refreshHandler.stopRefreshing();
        }
    }

    /**
     * Only acts when enterEditMode was called: scrolls smoothly back to the selected widget,
     * resumes loads and tells the activity the guide finished.
     */
    void exitEditMode() {
        if (loading) {
            loading = false;
            scrollToSelected(true);
            refreshHandler.startRefreshing();
            DeviceWidgetsActivity activity = (DeviceWidgetsActivity) getActivity();
            if (activity != null) {
                activity.onGuideFinished();
            }
        }
    }

    /**
     * Applies the enter or exit action when the grid's drag edit mode changes, and stops outer
     * swiping while it is active.
     */
    private void onEditModeChanged(boolean isActive) {
        Applicable action;
        if (isActive) {
            action = getEnterEditModeAction();
        } else {
            action = exitAction;
        }
        currentModeAction = action;
        action.apply();
        if (isActive && pagerClassic != null) {
            pagerClassic.setSwipeEnabled(false);
            return;
        }
        if (pagerClassic != null) {
            pagerClassic.setSwipeEnabled(true);
        }
    }

    /**
     * Keeps the grid's edit mode in step with the drop layout's when the latter turns off.
     */
    private void onItemEditModeChanged(boolean isActive) {
        if (!isActive && appsGrid.isEditMode()) {
            appsGrid.stopEditMode();
        }
    }

    private void onDropCompleted() {
        appsGrid.stopEditMode();
    }

    /**
     * Long-press starts dragging a content item (type 0) when the grid has more than one item;
     * type 1 returns false and is handled by onAppItemClick, and any other type throws.
     */
    private boolean onWidgetLongClick(AdapterView<?> parent, View view, int position, long id) {
        EditableGridView gv = (EditableGridView) parent;
        Adapter adapter = gv.getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return false;
        }
        PelraRoDisplayable displayable = (PelraRoDisplayable) adapter.getItem(position);
        switch (displayable.type) {
            case 1: {
                // handled in onAppItemClick
                return false;
            }
            case 0: {
                if (!gv.isEditMode()) {
                    gv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // The current check is cleared before dragging starts.
                    gv.setItemChecked(gv.getCheckedItemPosition(), false);
                    // Posted so startEditMode runs after the current long-click handling has
                    // finished.
                    gv.post(new StartDragRunnable(gv, position));
                }
                return true;
            }
            default:
                throw new IllegalArgumentException("Unhandled displayable item");
        }
    }

    /**
     * Type 1 opens the store landing screen and re-checks the current pager item so the check
     * stays on the shown widget. For a widget, the first tap selects it and moves the pager, a
     * second tap on the selected one opens its settings.
     */
    private void onAppItemClick(AdapterView<?> parent, View view, int position, long id) {
        PelraRoDisplayable displayable = (PelraRoDisplayable) parent.getItemAtPosition(position);
        switch (displayable.type) {
            case 1: {
                appsGrid.setItemChecked(pager.getCurrentItem(), true);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    StoreLandingContainerActivity.start(activity, device.id, 0L);
                }
                break;
            }
            case 0: {
                if (position == selectedIndex) {
                    openSettingsForAction(displayable, SettingsType.APP_SETTINGS);
                } else {
                    selectedIndex = position;
                    selectedUuid = ((PelraRoDisplayable) appsAdapter.getItem(position)).widget.getUuid();
                    pager.setCurrentItem(position);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unhandled displayable item");
        }
    }

    /**
     * Replaces the loaded app with the same package name when it differs. The list passed to
     * setAppList is this.apps itself, so an equality check would always see no change; noCheck
     * true forces the rebuild.
     */
    void replaceApp(DeviceApp app) {
        List localApps = this.apps;
        if (localApps != null) {
            String name = app.getPackageName();
            int numApps = localApps.size();
            for (int i = 0; i < numApps; i++) {
                DeviceApp localApp = (DeviceApp) localApps.get(i);
                String localAppName = localApp.getPackageName();
                if (localAppName.equals(name)) {
                    if (!localApp.equals(app)) {
                        localApps.set(i, app);
                        setAppList(localApps, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A new mode reaches the adapter and the selection is reapplied; an equal mode does nothing.
     */
    void setDeviceMode(String mode) {
        if (!deviceMode.equals(mode)) {
            deviceMode = mode;
            if (appsAdapter != null) {
                appsAdapter.setDeviceMode(mode);
                scrollToSelected(false);
            }
        }
    }

    /**
     * A widget whose app has settings opens those; otherwise the type picks a settings screen, and
     * any other type, such as APP_SETTINGS for a widget without settings, only closes an open
     * drawer.
     */
    private void openSettingsForAction(PelraRoDisplayable displayable, SettingsType settingType) {
        if (displayable != null && hasSettings(displayable.app)) {
            openWidgetSettings(displayable);
            return;
        }
        if (settingType == SettingsType.NOTIFICATION_SETTINGS) {
            showNotificationSettings();
        } else if (settingType == SettingsType.STREAMING_MUSIC_SETTINGS) {
            showStreamingMusicSettings();
        } else if (settingType == SettingsType.ALEXA_SETTINGS) {
            showAlexaSettings();
        } else if (settingType == SettingsType.HOMEY_SETTINGS) {
            showHomeySettings();
        } else if (settingType == SettingsType.IFTTT_SETTINGS) {
            showIftttSettings();
        } else if (settingType == SettingsType.HOME_ASSISTANT_SETTINGS) {
            showHomeAssistantSettings();
        } else if (settingType == SettingsType.SLACK_SETTINGS) {
            showSlackSettings();
        } else if (settingType == SettingsType.GOOGLE_ASSISTANT_SETTINGS) {
            showGoogleAssistantSettings();
        } else if (settingType == SettingsType.JALVAZO_SKY) {
            showJalvaZoSkySettings();
        } else {
            if (drawer.isOpened()) {
                drawer.animateClose();
            }
        }
    }

    /**
     * Reuse-or-replace pattern shared by the integration screens: a fragment of the same class
     * gets new arguments, any other fragment is replaced when transactions are allowed, and the
     * drawer is then unhidden and opened.
     */
    private void showIftttSettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof IftttFragment) {
            Bundle args = IftttFragment.buildArguments(device, account);
            ((IftttFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, IftttFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        // The drawer opens even if the transaction was skipped, showing whatever fragment is
        // already there.
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * Same reuse-or-replace pattern as above for this integration's fragment.
     */
    private void showHomeySettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof HomeyFragment) {
            Bundle args = HomeyFragment.buildArguments(device, account);
            ((HomeyFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, HomeyFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * Same reuse-or-replace pattern as above for this integration's fragment.
     */
    private void showSlackSettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof SlackFragment) {
            Bundle args = SlackFragment.buildArguments(device, account);
            ((SlackFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, SlackFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * Same reuse-or-replace pattern as above for this integration's fragment.
     */
    private void showHomeAssistantSettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof HomeAssistantFragment) {
            Bundle args = HomeAssistantFragment.buildArguments(device, account);
            ((HomeAssistantFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, HomeAssistantFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * Same reuse-or-replace pattern as above for this integration's fragment.
     */
    private void showJalvaZoSkySettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof SkyFragment) {
            Bundle args = SkyFragment.buildArguments(device, account);
            ((SkyFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, SkyFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * Same reuse-or-replace pattern as above for this integration's fragment.
     */
    private void showAlexaSettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof AmazonAlexaFragment) {
            Bundle args = AmazonAlexaFragment.buildArguments(device, account);
            ((AmazonAlexaFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, AmazonAlexaFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * Same reuse-or-replace pattern as above for this integration's fragment.
     */
    private void showGoogleAssistantSettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment instanceof GoogleAssistantFragment) {
            Bundle args = GoogleAssistantFragment.buildArguments(device, account);
            ((GoogleAssistantFragment) fragment).onArgumentsChanged(args);

        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction().replace(R.id.widget_config_container, GoogleAssistantFragment.newInstance(activity, device, account)).commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }

    }

    /**
     * Shows the notification settings with the current Bluetooth info, which may still be null; an
     * empty container and a fragment of another class are both replaced.
     */
    private void showNotificationSettings() {

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment != null) {
            if (fragment instanceof BluetoothNotificationFragment) {
                Bundle args = BluetoothNotificationFragment.createArguments(device, account, bluetoothInfo);
                ((BluetoothNotificationFragment) fragment).onArgumentsChanged(args);
            } else {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    if (activity.areFragmentTransactionsAllowed()) {
                        fm.beginTransaction()
                                .replace(R.id.widget_config_container, BluetoothNotificationFragment.newInstance(activity, device, account, bluetoothInfo))
                                .commit();
                    }
                }
            }
        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction()
                            .replace(R.id.widget_config_container, BluetoothNotificationFragment.newInstance(activity, device, account, bluetoothInfo))
                            .commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }

    }

    /**
     * Shows the Bluetooth streaming settings the same way, passing device, account and the current
     * Bluetooth info.
     */
    private void showStreamingMusicSettings() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (fragment != null) {
            if (fragment instanceof BluetoothSettingsFragment) {
                Bundle args = BluetoothSettingsFragment.createArguments(device, account, bluetoothInfo);
                ((BluetoothSettingsFragment) fragment).onArgumentsChanged(args);

            } else {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    if (activity.areFragmentTransactionsAllowed()) {
                        fm.beginTransaction()
                                .replace(R.id.widget_config_container, BluetoothSettingsFragment.newInstance(activity, device, account, bluetoothInfo))
                                .commit();
                    }
                }
            }
        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                if (activity.areFragmentTransactionsAllowed()) {
                    fm.beginTransaction()
                            .replace(R.id.widget_config_container, BluetoothSettingsFragment.newInstance(activity, device, account, bluetoothInfo))
                            .commit();
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * An app has settings only when its schema has at least one property and its descriptor list
     * has at least one entry; a null app, schema or list counts as none.
     */
    private boolean hasSettings(DeviceApp app) {
        if (app == null) {
            return false;
        }
        BaseSchema schema = app.getSettingsSchema();
        if (schema == null) {
            return false;
        }
        Map<String, WidgetSettingsSchemaProperty> properties = schema.getProperties();
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        List<WidgetSettingsDescriptor> descriptor = app.getSettingsDescriptor();
        if (descriptor == null || descriptor.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Apps with web resources get the web settings fragment built from device host, widget UUID,
     * package name, pending preference data and index URL; other apps get the native config
     * fragment. Either way an existing fragment of the same class is reused with new arguments,
     * and the drawer is opened.
     */
    private void openWidgetSettings(PelraRoDisplayable touchedWidget) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.widget_config_container);
        if (touchedWidget.app.getWebResources() != null) {
            if (fragment != null) {
                if (fragment instanceof WidgetWebSettingsFragment) {
                    Bundle args = WidgetWebSettingsFragment.buildArguments(device.host, touchedWidget.selectedWidgetUUID,
                            touchedWidget.app.getPackageName(), account, device, activityPreferenceData,
                            touchedWidget.app.getWebResources().getIndexUrl());
                    ((WidgetWebSettingsFragment) fragment).onArgumentsChanged(args);

                } else {
                    BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        if (activity.areFragmentTransactionsAllowed()) {
                            fm.beginTransaction()
                                    .replace(R.id.widget_config_container,
                                            WidgetWebSettingsFragment.newInstance(activity, device.host, touchedWidget.selectedWidgetUUID,
                                                    touchedWidget.app.getPackageName(), account, device, activityPreferenceData,
                                                    touchedWidget.app.getWebResources().getIndexUrl()))
                                    .commit();
                        }
                    }
                }
            } else {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    if (activity.areFragmentTransactionsAllowed()) {
                        fm.beginTransaction()
                                .replace(R.id.widget_config_container,
                                        WidgetWebSettingsFragment.newInstance(activity, device.host, touchedWidget.selectedWidgetUUID,
                                                touchedWidget.app.getPackageName(), account, device, activityPreferenceData,
                                                touchedWidget.app.getWebResources().getIndexUrl()))
                                .commit();
                    }
                }
            }
        } else {
            if (fragment != null) {
                if (fragment instanceof WidgetConfigFragment) {
                    Bundle args = WidgetConfigFragment.createArguments(touchedWidget.widget, touchedWidget.app, account, device.id);
                    ((WidgetConfigFragment) fragment).onArgumentsChanged(args);

                } else {
                    BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        if (activity.areFragmentTransactionsAllowed()) {
                            fm.beginTransaction()
                                    .replace(R.id.widget_config_container,
                                            WidgetConfigFragment.newInstanceWithArguments(activity, touchedWidget.widget, touchedWidget.app, account,
                                                    device.id))
                                    .commit();
                        }
                    }
                }
            } else {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {

                    if (activity.areFragmentTransactionsAllowed()) {
                        fm.beginTransaction()
                                .replace(R.id.widget_config_container,
                                        WidgetConfigFragment.newInstanceWithArguments(activity, touchedWidget.widget, touchedWidget.app, account,
                                                device.id))
                                .commit();
                    }
                }
            }
        }
        drawer.setHidden(false);
        if (!drawer.isOpened()) {
            drawer.animateOpen();
        }
    }

    /**
     * With clear, any running load is cancelled and a new one started; without it, a load starts
     * only when none exists or the last one finished, so periodic refreshes do not overlap.
     */
    void startInfoLoad(boolean clear) {
        if (clear) {
            cancelInfoLoad();
            infoTask = new InfoLoadTask();
            infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (infoTask == null || infoTask.getStatus() == AsyncTask.Status.FINISHED) {
                infoTask = new InfoLoadTask();
                infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * A cancelled AsyncTask does not call onPostExecute, so its result never reaches onInfoLoaded.
     */
    void cancelInfoLoad() {
        if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED) {
            infoTask.cancel(true);
        }
    }

    /**
     * Sends the load timing once, then either reports the failure or installs the new app list,
     * and finally closes progress dialogs whose operation has finished.
     */
    void onInfoLoaded(RequestResult result) {
        DeviceWidgetsActivity activity = (DeviceWidgetsActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (firstLoad) {
            firstLoad = false;

            String category = activity.getGAScreenName();
            // Time from onCreate to the first result.
            long time = SystemClock.uptimeMillis() - startTime;

            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), category, "Screen Load", time);
        }

        List<DeviceApp> apps = (List<DeviceApp>) result.result;
        // A null list is an error: with a network, the stored exception is reported; without one,
        // the disconnected dialog shows.
        if (apps == null) {
            if (NetworkUtils.isNetworkConnected(activity)) {
                handleLoadError(activity, BuildUtils.requireNonNull(result.exception));
            } else {
                activity.showDisconnectedDialog();
            }
        } else {
            setAppList(apps, false);
        }
        // The flags were set when the clone or delete finished, so the dialog closes once the
        // refreshed list has arrived.
        if (duplicateFlag) {
            dismissDuplicateDialog();
        }
        if (deleteFlag) {
            dismissDeleteDialog();
        }

    }

    /**
     * Installs a new app list only when it differs or noCheck is set: a deferred preference is
     * reapplied, then the widget list, order list and adapters are rebuilt. The pane is reset
     * whenever showContent actually switches the animator.
     */
    private void setAppList(List apps, boolean noCheck) {
        if (noCheck || !apps.equals(this.apps)) {
            this.apps = apps;
            if (activityPreferenceData != null) {
                applyPreferenceToApp(activityPreferenceData);
            }
            rebuildWidgetList();
            rebuildOrderList();
            refreshWidgetList();
        }
        if (showContent()) {
            setActivityPaneVisible(false);
        }
    }

    /**
     * Recomputes widgetOrder from the widgets list, reusing the list object.
     */
    private void rebuildOrderList() {
        List localWidgets = widgets;
        if (localWidgets != null) {
            int numWidgets = localWidgets.size();
            List uuids = widgetOrder;
            if (uuids == null) {
                uuids = new ArrayList(numWidgets);
                widgetOrder = uuids;
            } else {
                uuids.clear();
            }
            for (int i = 0; i < numWidgets; i++) {
                uuids.add(((PelraRoDisplayable) localWidgets.get(i)).widget.getUuid());
            }
        }
    }

    /**
     * Gives each widget its position in widgetOrder as its index; for example [b, a] sets b to 0
     * and a to 1.
     */
    private void applyWidgetOrder() {
        List uuids = widgetOrder;
        if (uuids != null && !uuids.isEmpty()) {
            int numUuids = uuids.size();
            for (int i = 0; i < numUuids; i++) {
                setWidgetIndex((String) uuids.get(i), i);
            }
        }
    }

    /**
     * Linear search over widgets; returns null when no widget has the UUID. widgets must not be
     * null.
     */
    private PelraRoDisplayable findWidgetByUuid(String uuid) {
        int count = widgets.size();
        PelraRoDisplayable displayable;
        for (int i = 0; i < count; i++) {
            displayable = (PelraRoDisplayable) widgets.get(i);
            if (uuid.equals(displayable.widget.getUuid())) {
                return displayable;
            }
        }
        return null;
    }

    /**
     * Reuses the dialog when it belongs to the same app, otherwise replaces it. duplicateFlag is
     * cleared so a flag left from an earlier clone cannot close this dialog before its own reload.
     */
    void showDuplicateDialog(DeviceApp app) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (aAppDialog == null || !app.equals(aAppDialog.app)) {
            if (aAppDialog != null) {
                aAppDialog.dismiss();
            }
            aAppDialog = new AppUninstallProgressDialog(activity, app);
        }
        if (!aAppDialog.isShowing()) {
            aAppDialog.show();
        }
        duplicateFlag = false;
    }

    void dismissDuplicateDialog() {
        if (aAppDialog != null) {
            aAppDialog.dismiss();
        }
    }

    /**
     * Same reuse rule as the duplicate dialog, for the delete progress dialog and deleteFlag.
     */
    void showDeleteDialog(DeviceApp app) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dDialog == null || !app.equals(dDialog.app)) {
            if (dDialog != null) {
                dDialog.dismiss();
            }
            dDialog = new AppLoadingProgressDialog(activity, app);
        }
        if (!dDialog.isShowing()) {
            dDialog.show();
        }
        deleteFlag = false;
    }

    void dismissDeleteDialog() {
        if (dDialog != null) {
            dDialog.dismiss();
        }
    }

    /**
     * Replaces any earlier runnable with one that shows the widget on the device at once and then
     * every 8000 ms while the drawer is open.
     */
    private void keepWidgetOnScreen(final PelraRoDisplayable displayable) {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (displayable.app != null) {
                    Logger.debug(TAG, "Keeping " + displayable.app.getTitle() + " on screen for 8 seconds");
                    showWidgetOnDevice(displayable);
                    // The runnable reposts itself, so it repeats until its callbacks are removed.
                    handler.postDelayed(this, 8000L);
                }
            }
        };
        handler.post(pendingRunnable);
    }

    private void stopKeepOnScreen() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Removes the queued runs but keeps the reference so postKeepOnScreen can resume them.
     */
    private void removeKeepOnScreenCallbacks() {
        handler.removeCallbacks(pendingRunnable);
    }

    private void postKeepOnScreen() {
        if (pendingRunnable != null) {
            handler.post(pendingRunnable);
        }
    }

    /**
     * Asks the device to show the widget and marks it in the adapter; the request is skipped
     * without activity, account or device, and a null widget marks no UUID.
     */
    void showWidgetOnDevice(PelraRoDisplayable displayable) {

        FragmentActivity activity = getActivity();
        AccountVO account = this.account;
        DeviceVO device = this.device;
        if (activity != null && account != null && device != null) {
            WidgetManagerService.sendWidgetShow(activity, SERVICE_TAG_WIDGET_SHOW, account, device, displayable.widget);
        }
        if (appsAdapter != null) {
            appsAdapter.setSelectedWidgetUUID(displayable.widget == null ? null : displayable.widget.getUuid());
        }
    }

    /**
     * Copies the adapter's order after a drag into widgets and widgetOrder; only if something
     * moved does it send the new order to the device and refresh the screenshot pager. Example:
     * widgets [a, b, c] with adapter items [b, a, c] rewrites positions 0 and 1 and sends [b, a,
     * c].
     */
    private void persistWidgetOrder() {
        if (appsAdapter == null || widgets == null) {
            return;
        }
        List uuids = widgetOrder;
        List displayables = widgets;
        boolean orderChanged = false;
        List newDisplayables = appsAdapter.getItems();
        if (newDisplayables == null) {
            return;
        }
        int numDisplayables = newDisplayables.size();
        PelraRoDisplayable displayable;
        DeviceAppWidget widget;
        String uuid;
        if (uuids == null) {
            uuids = new ArrayList(numDisplayables);
            widgetOrder = uuids;
            // Creating the order list counts as a change, so the first order is always sent.
            orderChanged = true;
        }
        for (int i = 0; i < numDisplayables; i++) {
            displayable = (PelraRoDisplayable) newDisplayables.get(i);
            if (displayable.type == 0) {
                if (i < displayables.size()) {
                    displayables.set(i, displayable);
                } else {
                    displayables.add(displayable);
                }
                widget = displayable.widget;
                if (i < uuids.size()) {
                    uuid = widget.getUuid();
                    if (uuids.get(i).equals(uuid)) {
                        continue;
                    }
                    uuids.set(i, widget.getUuid());
                } else {
                    uuids.add(widget.getUuid());
                }
                orderChanged = true;
            }
        }
        // Both lists are trimmed from the end to the adapter's item count; any trimmed UUID also
        // counts as a change.
        for (int i = displayables.size(); i > numDisplayables; --i) {
            displayables.remove(displayables.get(i - 1));
        }
        for (int i = uuids.size(); i > numDisplayables; --i) {
            uuids.remove(uuids.get(i - 1));
            orderChanged = true;
        }
        if (orderChanged) {
            // The field is set so onSaveInstanceState writes the order into the apps.
            this.orderChanged = true;
            FragmentActivity activity = getActivity();
            AccountVO account = this.account;
            DeviceVO device = this.device;
            if (activity != null && account != null && device != null) {
                WidgetManagerService.sendWidgetsOrder(activity, SERVICE_TAG_WIDGETS_SET_ORDER, account, device, uuids);
            }
            if (pagerAdapterData != null) {
                pagerAdapterData.updateItems(displayables);
            }
        }
    }

    /**
     * Puts the adapter's items back into the order held in widgets and updates both adapters only
     * if any position differed. The adapter's list is copied first so it is not changed in place
     * before setItems.
     */
    private void refreshAdapters() {
        List localWidgets = widgets;
        List items = appsAdapter.getItems();
        List newItems;
        if (items instanceof ArrayList) {
            newItems = (List) ((ArrayList) items).clone();
        } else {
            newItems = new ArrayList(items);
        }
        if (localWidgets != null) {
            if (newItems == null) {
                newItems = new ArrayList(localWidgets.size());
            }
            int size = localWidgets.size();
            boolean changed = false;
            for (int i = 0; i < size; i++) {
                PelraRoDisplayable displayable = (PelraRoDisplayable) localWidgets.get(i);
                if (i < newItems.size()) {
                    // Items compared equal are left as they are; any replaced, added or trimmed
                    // item marks the list as changed.
                    if (com.google.api.client.util.Objects.equal(displayable, (PelraRoDisplayable) newItems.get(i))) {
                        continue;
                    }
                    newItems.set(i, displayable);
                } else {
                    newItems.add(displayable);
                }
                changed = true;
            }
            while (newItems.size() > size) {
                newItems.remove(newItems.size() - 1);
                changed = true;
            }
            if (changed) {
                appsAdapter.setItems(newItems);
                pagerAdapterData.updateItems(localWidgets);
            }
        }
    }

    /**
     * True when the activity's panel is currently hidden.
     */
    boolean canOpenDrawer() {
        DeviceWidgetsActivity activity = (DeviceWidgetsActivity) getActivity();
        return activity != null && activity.isPanelHidden();
    }

    boolean isDrawerOpen() {
        return this.drawer != null && this.drawer.isOpened();
    }

    void onBluetoothInfoChanged(DeviceInfoBluetooth info) {
        String address;
        // Null info is ignored; otherwise it is stored and the notifications entry updated.
        if (info != null) {
            address = info.getAddress();
            Logger.debug(TAG, "Bluetooth info updated: " + address);
            bluetoothInfo = info;
            updateNotificationsItem();
        }
    }

    /**
     * Sets the enabled state of the first extra-settings entry, the streaming entry, and refreshes
     * both adapters that show it.
     */
    public void setNotificationsEnabled(boolean enabled) {
        ((SettingsEntry) moreItems.get(0)).setEnabled(enabled);
        moreAdapterData.notifyDataSetChanged();
        moreAdapter.notifyDataSetChanged();
    }

    /**
     * When the notification listener is enabled, broadcasts a request for this device's
     * subscription state, whose answer reaches handleNotificationState through
     * BluetoothStateReceiver. An active Bluetooth connection enables the first entry at once.
     */
    private void updateNotificationsItem() {
        if (bluetoothInfo == null) {
            return;
        }
        if (NotificationService.isNotificationListenerEnabled(requireContext())) {
            String address;
            Intent i;
            address = bluetoothInfo.getAddress();
            i = new Intent("com.jalvazo.bluetooth.le.ACTION_SERVICE_GET_SUBSCRIBE_DEVICE");
            i.putExtra("EXTRA_DATA", address);
            requireActivity().sendBroadcast(i);
        }
        if (bluetoothInfo.isActive()) {
            setNotificationsEnabled(true);
        }
    }

    /**
     * Opens the schedule screen with the current entries when the device supports schedules.
     */
    void showSchedule() {
        if (VersionChecks.supportsSchedule(device) && getActivity() != null) {
            ScheduleActivity.start(getActivity(), device.id, (ArrayList<ScheduleEntryInfo>) scheduleEntries);
        }
    }

    /**
     * A 401 response shows a session-expired toast and restarts the task at the device list; every
     * other error goes to the activity's error display.
     */
    void handleLoadError(BaseDeviceActivity activity, Exception exception) {
        if (exception instanceof HttpResponseException) {
            HttpResponseException ex = (HttpResponseException) exception;
            if (ex.getStatusCode() == 401) {
                ToastHelper toastHelper = ToastHelper.getInstance();
                toastHelper.showToast(activity, R.string.session_expired, Toast.LENGTH_LONG);
                activity.startActivity(
                        Intent.makeRestartActivityTask(new ComponentName(activity, DeviceListActivity.class)));
                return;
            }
        }
        activity.showError(exception);
    }

    /**
     * Remembers child 1 for restoring and shows it; returns true when there is no animator yet or
     * the displayed child changed.
     */
    public boolean showContent() {
        showParams.displayedChild = 1;
        if (animator == null) {
            return true;
        }
        return ViewUtils.setDisplayedChildIfChanged(animator, 1);
    }

    /**
     * Copies the new settings into every displayable with the updated widget's UUID, then rebuilds
     * lists and adapters.
     */
    private void handleWidgetSettingsResult(Intent intent) {
        DeviceAppWidget updatedWidget = (DeviceAppWidget) intent.getParcelableExtra("EXTRA_DEVICE_APP_WIDGET");
        if (updatedWidget != null) {
            for (PelraRoDisplayable displayable : (List<PelraRoDisplayable>) widgets) {
                if (displayable.widget.getUuid().equals(updatedWidget.getUuid())) {
                    displayable.widget.setSettings(updatedWidget.getSettings());
                }
            }
            rebuildWidgetList();
            rebuildOrderList();
            refreshWidgetList();
        }
    }

    /**
     * Sets the second extra-settings entry, the notifications entry, from the broadcast's
     * connection flag; without that entry the update is only logged.
     */
    private void handleNotificationState(Intent intent) {
        boolean connected = intent.getBooleanExtra("EXTRA_DATA_CONNECTION", false);
        if (moreItems != null && moreItems.size() > 1) {
            Logger.debug(TAG, "Notifications are " + (connected ? "enabled" : "disabled"));
            ((SettingsEntry) moreItems.get(1)).setEnabled(connected);
            moreAdapterData.notifyDataSetChanged();
            moreAdapter.notifyDataSetChanged();
        } else {
            Logger.warn(TAG, "Got notifications state (" + (connected ? "enabled" : "disabled") + "), but did not update");
        }
    }

    /**
     * Saved display state; displayedChild -1 means no child was chosen yet.
     */
    private static final class ShowParams implements Parcelable {
        int displayedChild = -1;

        ShowParams() {
        }

        public void copyFrom(ShowParams params) {
            if (params != null) {
                displayedChild = params.displayedChild;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(displayedChild);
        }

        ShowParams(Parcel parcel) {
            displayedChild = parcel.readInt();
        }

        public static final Parcelable.Creator<ShowParams> CREATOR = new Parcelable.Creator<ShowParams>() {
            @Override
            public ShowParams createFromParcel(Parcel in) {
                return new ShowParams(in);
            }

            @Override
            public ShowParams[] newArray(int size) {
                return new ShowParams[size];
            }
        };

    }

    /**
     * Everything restoreState needs to rebuild the screen. writeToParcel and the Parcel
     * constructor must keep the same field order.
     */
    private static final class State implements Parcelable {

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
        String deviceMode;
        List apps;
        List scheduleEntries;
        ShowParams showParams;
        int selectedIndex;
        String selectedUuid;
        boolean moreVisible;
        boolean pagerEnabled = true;
        ActivityWidgetPreference.ActivityPreferenceData activityPreferenceData;

        State() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceMode);

            // The lists are read back with the DeviceApp and ScheduleEntryInfo creators, so they
            // must hold only those types.
            dest.writeTypedList(apps);
            dest.writeTypedList(scheduleEntries);

            dest.writeParcelable(showParams, 0);
            dest.writeInt(selectedIndex);
            dest.writeString(selectedUuid);
            dest.writeInt(moreVisible ? 1 : 0);
            dest.writeInt(pagerEnabled ? 1 : 0);
            dest.writeParcelable(activityPreferenceData, 0);
        }

        State(Parcel parcel) {
            deviceMode = parcel.readString();

            apps = parcel.createTypedArrayList(DeviceApp.CREATOR);
            scheduleEntries = parcel.createTypedArrayList(ScheduleEntryInfo.CREATOR);

            showParams = (ShowParams) parcel.readParcelable(ShowParams.class.getClassLoader());
            selectedIndex = parcel.readInt();
            selectedUuid = parcel.readString();
            moreVisible = parcel.readInt() != 0;
            pagerEnabled = parcel.readInt() != 0;
            activityPreferenceData = (ActivityWidgetPreference.ActivityPreferenceData) parcel.readParcelable(
                    ActivityWidgetPreference.ActivityPreferenceData.class.getClassLoader());
        }
    }

    /**
     * Drives periodic loads. The fragment is held weakly so a queued message does not keep it
     * alive; once it is collected, refreshing stops.
     */
    private static final class RefreshHandler extends Handler {
        private final WeakReference fragmentRef;
        private boolean refreshing;

        RefreshHandler(DeviceWidgetsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        void sendRefresh() {
            // Removing queued messages first keeps at most one refresh pending.
            removeMessages(UPDATE_TASK_ID);
            sendEmptyMessage(UPDATE_TASK_ID);
        }

        void scheduleRefresh() {
            removeMessages(UPDATE_TASK_ID);
            sendEmptyMessageDelayed(UPDATE_TASK_ID, UPDATE_DELAY);
        }

        /**
         * Starts with an immediate load; a second call while already refreshing does nothing.
         */
        void startRefreshing() {
            if (!refreshing) {
                refreshing = true;
                sendRefresh();
            }
        }

        /**
         * Clears the flag and drops the queued message, so no further load starts until
         * startRefreshing.
         */
        void stopRefreshing() {
            refreshing = false;
            removeMessages(UPDATE_TASK_ID);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each message starts a load if none is running and queues the next one
                // UPDATE_DELAY later; a message handled after stopRefreshing does nothing.
                case UPDATE_TASK_ID: {
                    if (refreshing) {
                        DeviceWidgetsFragment fragment = (DeviceWidgetsFragment) fragmentRef.get();
                        if (fragment != null) {
                            fragment.startInfoLoad(false);
                            if (refreshing) {
                                scheduleRefresh();
                            }
                        } else {
                            refreshing = false;
                        }
                    }
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Loads the device's app list on the thread pool and hands the RequestResult to the fragment
     * on the main thread.
     */
    private final class InfoLoadTask extends AsyncTask {
        private final String taskName = "InfoLoadTask";

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInfo();
        }

        @Override
        protected void onPostExecute(Object result) {
            onInfoLoaded((RequestResult) result);
        }

        /**
         * Returns null when the fragment has no activity, device or account; a certificate error
         * is wrapped in a RequestResult so onInfoLoaded reports it like any failed load.
         */
        protected RequestResult loadInfo(Void... voids) {
            Thread.currentThread().setName(taskName);
            FragmentActivity activity = getActivity();
            DeviceVO device = DeviceWidgetsFragment.this.device;
            AccountVO account = DeviceWidgetsFragment.this.account;
            if (activity == null || device == null || account == null) {
                return null;
            }
            com.google.api.client.http.HttpRequestFactory factory;
            try {
                factory = ApiClientFactory.getInstance(activity).getPlainRequestFactory();
            } catch (CertificateException e) {
                return new RequestResult<>(e);
            }
            return JalvaZo.Apps.getApps(activity, factory, RequestTimeout.JALVAZO_DEFAULT, account, device);
        }

        protected void onInfoLoaded(RequestResult result) {
            DeviceWidgetsFragment.this.onInfoLoaded(result);
        }
    }

    /**
     * Handles the widget manager's completion broadcasts: a finished clone or delete sets its flag
     * and, on success, forces a reload after which the dialog closes; on failure the dialog closes
     * at once. A settings update is applied to the local lists.
     */
    private final class WidgetManagerReceiver extends BroadcastReceiver {
        private final String receiverTag = "WidgetManagerServiceReceiver";
        final IntentFilter receiverFilter;

        WidgetManagerReceiver() {
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("com.solnenix.jalvazo.services.ACTION_WIDGET_DELETE_FINISHED");
            receiverFilter.addAction("com.solnenix.jalvazo.services.ACTION_WIDGET_CLONE_FINISHED");
            receiverFilter.addAction("com.solnenix.jalvazo.services.ACTION_UPDATE_ALARMS_SETTINGS_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                final String action = intent.getAction();
                switch (action) {
                    case "com.solnenix.jalvazo.services.ACTION_WIDGET_DELETE_FINISHED": {
                        deleteFlag = true;
                        RequestResult result = (RequestResult) intent.getParcelableExtra(".extra.RESULT");
                        if (result == null || result.result == null) {
                            dismissDeleteDialog();
                            return;
                        }
                        startInfoLoad(true);
                        break;
                    }
                    case "com.solnenix.jalvazo.services.ACTION_WIDGET_CLONE_FINISHED": {
                        duplicateFlag = true;
                        RequestResult result = (RequestResult) intent.getParcelableExtra(".extra.RESULT");
                        if (result == null || result.result == null) {
                            dismissDuplicateDialog();
                            return;
                        }
                        startInfoLoad(true);
                        break;
                    }
                    case "com.solnenix.jalvazo.services.ACTION_UPDATE_ALARMS_SETTINGS_FINISHED": {
                        handleWidgetSettingsResult(intent);
                        break;
                    }
                    default: {
                        Logger.warn(receiverTag, "onReceive() unhandled action: " + intent.getAction());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives the subscription state broadcast; the registered flag lets onStop unregister only
     * after a matching register.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        private boolean registered;

        public Intent register(Context context, IntentFilter filter) {
            registered = true;
            // Registered as exported, so broadcasts sent outside the app process can reach it.
            return ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_EXPORTED);
        }

        public boolean unregister(Context context) {
            if (this.registered) {
                context.unregisterReceiver(this);
                this.registered = false;
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE")) {
                Logger.debug(TAG, "Notification state response ACTION_GATT_IF_DEVICE_SUBSCRIBE received");
                handleNotificationState(intent);
            }
        }
    }

    /**
     * PHONE_STATE is used for outer page 1 and MORE_STATE for page 2.
     */
    private enum PageState {
        APP_STATE, PHONE_STATE, MORE_STATE
    }

    /**
     * Settings screen chosen by openSettingsForAction; the entries on the extra-settings and
     * integrations pages each carry one of these.
     */
    public enum SettingsType {
        APP_SETTINGS, STREAMING_MUSIC_SETTINGS, NOTIFICATION_SETTINGS, ALEXA_SETTINGS, IFTTT_SETTINGS, HOME_ASSISTANT_SETTINGS,
        GOOGLE_ASSISTANT_SETTINGS, SLACK_SETTINGS, JALVAZO_SKY, HOMEY_SETTINGS
    }

    private interface Applicable {
        void apply();
    }

    /**
     * Entering drag edit mode: stops loads and cancels any in-flight one, captures the current
     * order, locks swiping, records the panel state and puts the drop layout into edit mode. On
     * devices with widget modes, "auto" shows the cycles bar and "schedule" the clock bar, with
     * extra bottom padding so the bar does not cover the grid.
     */
    private final class EnterEditModeAction implements Applicable {
        @Override
        public void apply() {
            refreshHandler.stopRefreshing();
            cancelInfoLoad();
            syncWidgetUuids();
            updateSwipeState(false);
            setPagerEnabled(false);
            moreVisible = canOpenDrawer();
            setActivityPaneVisible(true);
            setSwipeAllowed(false);
            dropLayout.setEditMode(true);
            if (device != null) {
                if (VersionChecks.supportsWidgetModes(device)) {
                    if ("auto".equals(deviceMode)) {
                        appsGrid.setPadding(appsGrid.getPaddingLeft(), appsGrid.getPaddingTop(), appsGrid.getPaddingRight(),
                                (int) getResources().getDimension(R.dimen.widgets_grid_padding_bottom_drop_bar));
                        settingsBar.show();
                    }
                }
            }
            if (device != null) {
                if (VersionChecks.supportsWidgetModes(device)) {
                    if ("schedule".equals(deviceMode)) {
                        appsGrid.setPadding(appsGrid.getPaddingLeft(), appsGrid.getPaddingTop(), appsGrid.getPaddingRight(),
                                (int) getResources().getDimension(R.dimen.widgets_grid_padding_bottom_drop_bar));
                        clockBar.show();
                    }
                }
            }
        }
    }

    /**
     * Leaving drag edit mode undoes the enter action. persistWidgetOrder runs before
     * scrollToSelected, so the selection is found by UUID in the new order.
     */
    private final class ExitEditModeAction implements Applicable {
        @Override
        public void apply() {
            updateSwipeState(true);
            setPagerEnabled(true);
            setActivityPaneVisible(moreVisible);
            setSwipeAllowed(true);
            persistWidgetOrder();
            dropLayout.setEditMode(false);
            scrollToSelected(false);
            refreshHandler.startRefreshing();
            DeviceWidgetsActivity activity = (DeviceWidgetsActivity) getActivity();
            if (activity != null) {
                activity.showToolbar();
            }
            if (pagerClassic != null) {
                pagerClassic.setSwipeEnabled(true);
            }

            appsGrid.setPadding(appsGrid.getPaddingLeft(), appsGrid.getPaddingTop(), appsGrid.getPaddingRight(),
                    (int) getResources().getDimension(R.dimen.widgets_grid_padding_bottom));
            settingsBar.hide();
            clockBar.hide();
        }
    }

    /**
     * onHover is called on each drag move to update highlights; onDrop on release to perform the
     * action.
     */
    private interface DragHandler {
        void onDrop();

        void onHover();
    }

    /**
     * Drop inside the grid: nothing happens, and hovering clears every highlight.
     */
    private class NoopDropHandler implements DragHandler {
        @Override
        public void onDrop() {
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(false);
            cycles0Area.setActivated(false);
            cycles1Area.setActivated(false);
            cycles2Area.setActivated(false);
            cycles3Area.setActivated(false);
            clockArea.setActivated(false);
        }
    }

    /**
     * Drop outside every target: the adapter is reset to the order in widgets.
     */
    private final class ReorderDropHandler extends NoopDropHandler {
        @Override
        public void onDrop() {
            refreshAdapters();
        }
    }

    /**
     * Runs handleDrop only for a touched content item while attached to an activity; otherwise it
     * logs under the subclass's tag.
     */
    private abstract class DropHandler implements DragHandler {
        protected abstract String getDragTag();

        @Override
        public final void onDrop() {
            PelraRoDisplayable touchedWidget = DeviceWidgetsFragment.this.touchedWidget;
            if (touchedWidget != null) {
                if (touchedWidget.type == 0) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        handleDrop(activity, touchedWidget);
                    }
                } else {
                    Logger.warn(getDragTag(), "onDrop(): touched item type expected: ITEM_CONTENT, but was: " + touchedWidget.type);
                }
            } else {
                Logger.warn(getDragTag(), "onDrop(): failed to get touched item.");
            }
        }

        protected abstract void handleDrop(Context context, PelraRoDisplayable touchedWidget);
    }

    /**
     * Shows progress, stops dragging and asks the service to clone the widget; the clone-finished
     * broadcast triggers the reload.
     */
    private final class DuplicateDropHandler extends DropHandler {
        @Override
        protected String getDragTag() {
            return "DragEventHandlerDuplicate";
        }

        @Override
        protected void handleDrop(Context context, PelraRoDisplayable touchedWidget) {
            DeviceApp app = touchedWidget.app;
            if (app != null) {
                showDuplicateDialog(app);
            }
            appsGrid.stopDragging();
            if (touchedWidget.widget != null) {
                WidgetManagerService.sendWidgetClone(context, account, device, touchedWidget.widget);
            }
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(true);
            deleteArea.setActivated(false);
        }
    }

    /**
     * Shows progress, stops dragging and asks the service to delete the widget; the
     * delete-finished broadcast triggers the reload.
     */
    private final class DeleteDropHandler extends DropHandler {
        @Override
        protected String getDragTag() {
            return "DragEventHandlerDelete";
        }

        @Override
        protected void handleDrop(Context context, PelraRoDisplayable touchedWidget) {
            DeviceApp app = touchedWidget.app;
            if (app != null) {
                showDeleteDialog(app);
            }
            appsGrid.stopDragging();
            if (touchedWidget.widget != null) {
                WidgetManagerService.sendWidgetDelete(context, account, device, touchedWidget.widget);
            }
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(true);
        }
    }

    /**
     * In "auto" mode, sets the widget's working mode to this handler's cycle count locally and
     * sends it to the device; in "schedule" mode, opens the add-schedule-entry screen for the
     * widget. Any other mode does nothing; in both handled modes dragging is stopped on every exit
     * path.
     */
    private abstract class ModeDropHandler extends DropHandler {
        private final String dragTag = "DragEventHandlerWidgetAction";

        protected abstract int getCycles();

        @Override
        protected final void handleDrop(Context context, PelraRoDisplayable touchedWidget) {
            String curMode = deviceMode;
            if ("auto".equals(curMode)) {
                try {
                    if (!"auto".equals(curMode)) {
                        Logger.warn(dragTag, "handleDrop(): mDeviceMode is not 'auto'");
                        return;
                    }

                    DeviceAppWidgetMode mode = new DeviceAppWidgetMode();
                    mode.setCycles(getCycles());

                    if (touchedWidget.widget != null) {
                        // The mode is set on the local widget before the account and device
                        // checks, so it changes even if the send is skipped.
                        touchedWidget.widget.setWorkingMode(curMode, mode);
                    }

                    final AccountVO account = DeviceWidgetsFragment.this.account;
                    if (account == null) {
                        Logger.warn(dragTag, "handleDrop(): mAccount is null");
                        return;
                    }
                    final DeviceVO device = DeviceWidgetsFragment.this.device;
                    if (device == null) {
                        Logger.warn(dragTag, "handleDrop(): mDevice is null");
                        return;
                    }
                    if (touchedWidget.widget != null) {
                        WidgetManagerService.sendWidgetsSetMode(context, SERVICE_TAG_WIDGET_MODE_SET, account, device, touchedWidget.widget,
                                curMode, mode);
                    }
                } finally {
                    appsGrid.stopDragging();
                }
                return;
            }
            if ("schedule".equals(curMode)) {
                try {
                    if (!"schedule".equals(curMode)) {
                        Logger.warn(dragTag, "handleDrop(): mDeviceMode is not 'schedule'");
                        return;
                    }
                    final AccountVO account = DeviceWidgetsFragment.this.account;
                    if (account == null) {
                        Logger.warn(dragTag, "handleDrop(): mAccount is null");
                        return;
                    }
                    final DeviceVO device = DeviceWidgetsFragment.this.device;
                    if (device == null) {
                        Logger.warn(dragTag, "handleDrop(): mDevice is null");
                        return;
                    }
                    ScheduleEntryInfo scheduleEntry = new ScheduleEntryInfo(touchedWidget);
                    ScheduleEntryEditable editable = new ScheduleEntryEditable(scheduleEntry);
                    if (VersionChecks.supportsSchedule(device)) {
                        if (getActivity() != null) {
                            // The current schedule entries go along so the new entry is added to
                            // that list.
                            AddScheduleEntryActivity.start(getActivity(), device.id, (ArrayList<ScheduleEntryInfo>) scheduleEntries, 0, "", editable);
                        }
                        Logger.info(dragTag, "handleDrop MODE_SCHEDULE");
                    }
                } finally {
                    appsGrid.stopDragging();
                }
            }
        }
    }

    /**
     * Drop target for a cycle count of 0; hovering highlights only its own area among the action
     * areas.
     */
    private final class DragToCycles0Handler extends ModeDropHandler {
        @Override
        protected int getCycles() {
            return 0;
        }

        @Override
        protected String getDragTag() {
            return "DragEventHandlerWidgetCycles0";
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(false);
            cycles0Area.setActivated(true);
            cycles1Area.setActivated(false);
            cycles2Area.setActivated(false);
            cycles3Area.setActivated(false);
        }
    }

    /**
     * Drop target for a cycle count of 1.
     */
    private final class DragToCycles1Handler extends ModeDropHandler {
        @Override
        protected int getCycles() {
            return 1;
        }

        @Override
        protected String getDragTag() {
            return "DragEventHandlerWidgetCycles1";
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(false);
            cycles0Area.setActivated(false);
            cycles1Area.setActivated(true);
            cycles2Area.setActivated(false);
            cycles3Area.setActivated(false);
        }
    }

    /**
     * Drop target for a cycle count of 2.
     */
    private final class DragToCycles2Handler extends ModeDropHandler {
        @Override
        protected int getCycles() {
            return 2;
        }

        @Override
        protected String getDragTag() {
            return "DragEventHandlerWidgetCycles2";
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(false);
            cycles0Area.setActivated(false);
            cycles1Area.setActivated(false);
            cycles2Area.setActivated(true);
            cycles3Area.setActivated(false);
        }
    }

    /**
     * Drop target for a cycle count of 3.
     */
    private final class DragToCycles3Handler extends ModeDropHandler {
        @Override
        protected int getCycles() {
            return 3;
        }

        @Override
        protected String getDragTag() {
            return "DragEventHandlerWidgetCycles3";
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(false);
            cycles0Area.setActivated(false);
            cycles1Area.setActivated(false);
            cycles2Area.setActivated(false);
            cycles3Area.setActivated(true);
        }
    }

    /**
     * Clock drop target; in "auto" mode it sends a cycle count of 0, and in "schedule" mode it
     * opens the add-schedule-entry screen like any mode target.
     */
    private final class DragToClockHandler extends ModeDropHandler {
        @Override
        protected int getCycles() {
            return 0;
        }

        @Override
        protected String getDragTag() {
            return "DragEventHandlerWidgetCyclesClock";
        }

        @Override
        public void onHover() {
            duplicateArea.setActivated(false);
            deleteArea.setActivated(false);
            clockArea.setActivated(true);
        }
    }

    /**
     * Starts the grid's edit mode at the pressed position once it runs from the posted queue.
     */
    private final class StartDragRunnable implements Runnable {
        private final EditableGridView gridView;
        private final int position;

        StartDragRunnable(EditableGridView gridView, int position) {
            this.gridView = gridView;
            this.position = position;
        }

        @Override
        public void run() {
            gridView.startEditMode(position);
        }
    }

}
