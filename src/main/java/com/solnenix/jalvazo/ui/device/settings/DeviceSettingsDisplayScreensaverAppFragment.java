/*
 * Lists the apps and widgets a device can show as its screensaver and applies the one the user
 * taps. The list starts from the app list in the fragment arguments, which toDisplayables turns
 * into sorted rows. Saved instance state replaces that list after recreation. ScreensaverLoadTask
 * refetches it from the device when onStart finds no rows, or when the account or device changes.
 * updateList binds the rows to the adapter and checks the current choice. A tap enables the
 * screensaver with the row's id, informs the host activity through ScreensaverInfoHandler and
 * sends the setting with DeviceSettingsService.
 */
package com.solnenix.jalvazo.ui.device.settings;

import app.util.CollectionUtils;
import app.util.VersionChecks;
import app.util.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceSettingsDisplayScreensaverAppFragment extends BaseDeviceSettingsFragment implements AdapterView.OnItemClickListener {
    private ViewAnimator mAnimator;
    private android.widget.AbsListView mListView;

    /**
     * Rows of PelraRoDisplayable; null means nothing is held yet, which onStart treats as the cue
     * to fetch from the device.
     */
    private List mWidgets;
    private DeviceInfoScreensaver mScreensaver;
    /**
     * True after a tap; it stops updateList from resetting the checked row to the stored setting,
     * and it is kept across recreation.
     */
    private boolean mIsUserInitiated;

    private boolean mScreenSaverCapability = false;

    /**
     * Latest load task, checked by onStart and cancelled on reload and in onDestroy.
     */
    private ScreensaverLoadTask mLoadTask;

    private PelraRoAdapter mAdapter;

    /**
     * Each widget of an app becomes a widget row keyed by its uuid. An app whose widget list is
     * null becomes one app row keyed by its package name, but only when screenSaverCapability is
     * true. An app with an empty, non-null widget list yields no row. For example, app A with
     * widgets w1 and w2 plus widgetless app B gives three rows with the capability and two
     * without. A null or empty input gives a new empty list.
     */
    private static List toDisplayables(final DeviceVO device, final List displayables, final boolean screenSaverCapability) {
        if (displayables == null || displayables.isEmpty()) {
            return new ArrayList();
        }

        final List list = new ArrayList(displayables.size());
        DeviceApp app;
        List<DeviceAppWidget> widgets;
        for (int i = 0; i < displayables.size(); i++) {
            app = (DeviceApp) displayables.get(i);
            widgets = app.getWidgets();
            if (widgets != null) {
                for (final DeviceAppWidget widget : widgets) {
                    list.add(new PelraRoDisplayable(false, app.getTitle(), widget.getUuid(), app.getIcon()));
                }
            } else if (screenSaverCapability) {
                list.add(new PelraRoDisplayable(true, app.getTitle(), app.getPackageName(), app.getIcon()));
            }
        }
        // compareTo compares the other title to this one, so rows end up in descending title
        // order: "Weather" comes before "Clock".
        Collections.sort(list);
        return list;
    }

    /**
     * Linear search for the first non-null row whose uuid equals id. A null or empty id, or no
     * rows, gives null.
     */
    private PelraRoDisplayable findWidgetById(final String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        if (mWidgets != null && !mWidgets.isEmpty()) {
            final int size = mWidgets.size();
            PelraRoDisplayable displayable;
            for (int i = 0; i < size; i++) {
                displayable = (PelraRoDisplayable) mWidgets.get(i);
                if (displayable != null && id.equals(displayable.uuid)) {
                    return displayable;
                }
            }
        }
        return null;
    }

    private void notifyScreensaverChanged(final DeviceInfoScreensaver screensaver) {
        final Activity activity = getActivity();
        // Hosts that do not implement the handler are not notified.
        if (activity instanceof DeviceSettingsDisplayActivity.ScreensaverInfoHandler) {
            ((DeviceSettingsDisplayActivity.ScreensaverInfoHandler) activity).setScreensaverInfo(screensaver);
        }
    }

    private void startLoad(final AccountVO account, final DeviceVO device) {
        // The task is kept so that cancelLoad and onStart can check its status.
        mLoadTask = new ScreensaverLoadTask(getBaseActivity(), this, account, device);
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad() {
        // Only an unfinished task is cancelled. cancel(true) may interrupt a running request, and
        // a cancelled AsyncTask skips onPostExecute, so its result never reaches the fragment.
        if ((mLoadTask != null) && (mLoadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mLoadTask.cancel(true);
        }
    }

    private void reloadData(final AccountVO account, final DeviceVO device) {
        // Cancelling first keeps an older request from overwriting the list loaded for the new
        // account or device.
        cancelLoad();
        startLoad(account, device);
    }

    /**
     * Returns false and changes nothing if the activity is gone, if the screensaver, account,
     * device or device host is missing, or if VersionChecks.isFirmware13 rejects the device.
     * Otherwise it enables the screensaver and stores the row's uuid (a widget uuid or an app's
     * package name) as the widget. It then tells the host activity and, after that, sends the
     * "screensaver" setting through the service.
     */
    private boolean applySelection(final PelraRoDisplayable displayable) {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        final AccountVO account = getAccount();
        final DeviceVO device = getDevice();
        // The local and the field point at the same object, so the changes made below through
        // mScreensaver are what the service call receives.
        final DeviceInfoScreensaver screensaver = mScreensaver;

        if (screensaver == null || account == null || device == null || device.host == null) {
            return false;
        }

        final boolean firmware13 = VersionChecks.isFirmware13(device);
        if (!firmware13) {
            return false;
        }

        mScreensaver.setEnabled(true);
        mScreensaver.setWidget(displayable.uuid);
        notifyScreensaverChanged(mScreensaver);

        DeviceSettingsService.setScreensaver(activity, "screensaver", account, device, screensaver);
        return true;
    }

    private void updateList() {
        // Does nothing until both the rows and the list view exist. It is called from
        // onViewCreated and after a load, so whichever of the two comes last fills the list.
        if ((mWidgets != null) && (mListView != null)) {
            // The adapter is created once and afterwards refilled with setItems, keeping the
            // list's adapter instance.
            if (mAdapter == null) {
                mAdapter = new PelraRoAdapter(getActivity(), mWidgets);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.setItems(mWidgets);
            }

            // Shows animator child 1 for an empty list and child 0 for the list.
            ViewUtils.setDisplayedChildIfChanged(mAnimator, mAdapter.isEmpty() ? 1 : 0);

            // Before any tap, the checked row follows the stored setting: the row whose uuid
            // matches the screensaver's widget is checked, and any failed lookup clears the
            // choice. After a tap the user's check is left alone.
            if (!mIsUserInitiated) {
                if (mScreensaver != null) {
                    final PelraRoDisplayable displayable = findWidgetById(mScreensaver.getWidget());
                    if (displayable != null) {
                        final int index = mAdapter.indexOf(displayable);
                        if (index != -1) {
                            mListView.setItemChecked(index, true);
                        } else {
                            mListView.clearChoices();
                        }
                    } else {
                        mListView.clearChoices();
                    }
                } else {
                    mListView.clearChoices();
                }
            }
            showContent();
        }
    }

    //#######################################################################################################
    //  ** private static classes
    //#######################################################################################################

    private static final class ScreensaverLoadTask extends AsyncTask<Void, Void, RequestResult<LoadResult>> {
        private final AccountVO mAccount;
        private final DeviceVO mDevice;
        /**
         * Activity and fragment are held weakly, so the task does not keep them alive; either may
         * be null by the time it runs or finishes.
         */
        private WeakReference<BaseActivity> mActivityRef;
        private WeakReference<DeviceSettingsDisplayScreensaverAppFragment> mFragmentRef;

        /**
         * Set in onPreExecute; the load time sent to analytics is measured from it.
         */
        private long mStartTime;

        ScreensaverLoadTask(final BaseActivity activity, final DeviceSettingsDisplayScreensaverAppFragment fragment, final AccountVO account, final DeviceVO device) {
            mActivityRef = new WeakReference(activity);
            mFragmentRef = new WeakReference(fragment);
            mAccount = account;
            mDevice = device;
        }

        @Override
        protected RequestResult<LoadResult> doInBackground(final Void... params) {
            try {
                final BaseActivity activity = mActivityRef.get();
                if ((activity == null) || activity.isFinishing()) {
                    // Skips the request when the activity is gone or finishing.
                    return null;
                }

                final Context appContext = activity.getApplicationContext();

                final ApiClientFactory factory = ApiClientFactory.getInstance(activity);
                final RequestTimeout timeout = RequestTimeout.JALVAZO_DEFAULT;

                // Get the screensaver settings and apps from the clock.
                RequestResult<DeviceInfo> requestResult = JalvaZo.Device.getDeviceInfo(appContext, factory.getPlainRequestFactory(), timeout, mAccount, mDevice, "screensaver", "info", "apps");
                // A request error is passed through as the task's result, and an empty body
                // becomes a NoContentException, so code past this point has a device info to read.
                if (requestResult.exception != null) {
                    return new RequestResult<LoadResult>(requestResult.exception);
                }

                if (requestResult.result == null) {
                    return new RequestResult<LoadResult>(new NoContentException());
                }

                final LoadResult loadResult = new LoadResult();
                // Build the data to use in the list.
                final boolean hasCapability = requestResult.result.getInfo().getSoftwareCapabilities().contains(DeviceInfoInfo.SoftwareCapability.APPS_SCREEN_SAVER);
                // Only the apps returned by DeviceApp.getScreenSaverApps are turned into rows.
                loadResult.widgets = toDisplayables(mDevice, DeviceApp.getScreenSaverApps(requestResult.result.getApps()), hasCapability);
                loadResult.screensaver = requestResult.result.getScreensaver();

                return new RequestResult<LoadResult>(loadResult);
            } catch (final CertificateException e) {
                return new RequestResult<LoadResult>(e);
            }
        }

        @Override
        protected void onPostExecute(final RequestResult<LoadResult> result) {
            final BaseActivity activity = mActivityRef.get();
            // Nothing is timed or shown when the activity is gone or finishing.
            if ((activity == null) || activity.isFinishing()) {
                return;
            }

            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), activity.getGAScreenName(), "Screen Load", SystemClock.uptimeMillis() - mStartTime);

            if (result.exception != null) {
                final DeviceSettingsDisplayScreensaverAppFragment screensaverFragmentFragment = mFragmentRef.get();
                if (screensaverFragmentFragment != null) {
                    screensaverFragmentFragment.showError(result.exception);
                }
            } else {
                final DeviceSettingsDisplayScreensaverAppFragment screensaverFragment = mFragmentRef.get();
                if (screensaverFragment != null) {
                    // A successful load replaces both the stored setting and the rows before
                    // updateList redraws them.
                    screensaverFragment.mScreensaver = result.result.screensaver;
                    screensaverFragment.mWidgets = result.result.widgets;
                    screensaverFragment.updateList();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mStartTime = SystemClock.uptimeMillis();
        }
    }

    // Custom widgets include both apps and actual widgets.
    private static final class PelraRoDisplayable implements Comparable<PelraRoDisplayable>, Parcelable {
        /**
         * Rebuilds rows through the Parcel constructor, which InstanceState relies on when
         * restoring the list.
         */
        public static final Creator<PelraRoDisplayable> CREATOR = new Creator<PelraRoDisplayable>() {
            public PelraRoDisplayable createFromParcel(final Parcel source) {
                return new PelraRoDisplayable(source);
            }

            public PelraRoDisplayable[] newArray(final int size) {
                return new PelraRoDisplayable[size];
            }
        };
        public final String title; // Display name.
        /**
         * Widget uuid for widget rows and package name for app rows; applySelection writes this
         * value into the screensaver's widget field.
         */
        public final String uuid;
        public final String icon;
        public final boolean isApp;

        PelraRoDisplayable(final boolean isApp, final String title, final String uuid, final String icon) {
            this.isApp = isApp;
            this.title = title;
            this.uuid = uuid;
            this.icon = icon;
        }

        public int compareTo(final PelraRoDisplayable another) {
            return another.title.compareTo(title);
        }

        @Override
        public String toString() {
            return "PelraRoDisplayable{" +
                    "Title=" + title +
                    ", Icon=" + icon +
                    ", isApp=" + isApp +
                    ", Id=" + uuid +
                    '}';
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes title, icon, uuid and then isApp as an int; the Parcel constructor must read in
         * exactly this order.
         */
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(title);
            dest.writeString(icon);
            dest.writeString(uuid);
            dest.writeInt(isApp ? 1 : 0);
        }

        PelraRoDisplayable(final Parcel in) {
            title = in.readString();
            icon = in.readString();
            uuid = in.readString();
            isApp = in.readInt() != 0;
        }
    }

    private static final class PelraRoAdapter extends UriCachingAdapter {
        private static final class ViewHolder {
            TextView titleView;
            SimpleDraweeView iconView;
        }

        PelraRoAdapter(final Context context, final List widgets) {
            super(context, widgets);
        }

        /**
         * Reuses convertView and its tagged ViewHolder when one is given, so findViewById runs
         * only for newly inflated rows.
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.li_settings_screensaver_app, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                holder.iconView = (com.facebook.drawee.view.SimpleDraweeView) convertView.findViewById(android.R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PelraRoDisplayable widget = (PelraRoDisplayable) getItem(position);
            holder.titleView.setText(widget.title);
            // The icon string is turned into a Uri by the base adapter's parseUri.
            holder.iconView.setImageURI(parseUri(widget.icon), null);
            return convertView;
        }
    }

    /**
     * Carries the rows and the settings from doInBackground to onPostExecute.
     */
    private static final class LoadResult implements java.io.Serializable {
        List widgets;
        DeviceInfoScreensaver screensaver;
    }

    /**
     * Holds the rows, the settings and the tap flag across recreation, stored under the same key
     * that onCreate reads.
     */
    private static final class InstanceState implements Parcelable {
        public static final Creator<InstanceState> CREATOR = new Creator<InstanceState>() {
            public InstanceState createFromParcel(final Parcel source) {
                return new InstanceState(source);
            }

            public InstanceState[] newArray(final int size) {
                return new InstanceState[size];
            }
        };
        List widgets;
        DeviceInfoScreensaver screensaver;
        boolean userSelected;

        InstanceState() {
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The list is written with writeTypedList and read back with createTypedArrayList using
         * PelraRoDisplayable.CREATOR, and the three values must stay in this order.
         */
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeTypedList(widgets);
            dest.writeParcelable(screensaver, 0);
            dest.writeInt(userSelected ? 1 : 0);
        }

        InstanceState(final Parcel in) {
            widgets = in.createTypedArrayList(PelraRoDisplayable.CREATOR);
            // The class loader of DeviceInfoScreensaver is passed so that the parcelable can be
            // recreated.
            screensaver = in.readParcelable(DeviceInfoScreensaver.class.getClassLoader());
            userSelected = in.readInt() != 0;
        }
    }

    //#######################################################################################################
    //  ** public interfaces
    //#######################################################################################################
    public static Bundle createArguments(final AccountVO account, final DeviceVO device, final DeviceInfoScreensaver screensaver, final List apps, final boolean screenSaverCapability) {
        // The keys and value types match what onCreate reads, and the app list is copied into an
        // ArrayList for putParcelableArrayList.
        final Bundle arguments = BaseDeviceSettingsFragment.createArguments(account, device);
        arguments.putParcelable("EXTRA_SCREENSAVER_INFO", screensaver);
        arguments.putParcelableArrayList("EXTRA_APP_LIST", CollectionUtils.toArrayList(apps));
        arguments.putBoolean("EXTRA_SCREEN_SAVER_CAPABILITY", screenSaverCapability);

        return arguments;
    }

    @Override
    protected void addContentView(final LayoutInflater inflater, final ViewGroup parent, final View content) {
        // The layout is inflated directly into parent, then the animator and list are looked up
        // from it. The list forwards clicks to onItemClick.
        inflater.inflate(R.layout.l_device_settings_screensaver_app, parent);
        mAnimator = (ViewAnimator) parent.findViewById(R.id.animator);
        mListView = (AbsListView) parent.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing settings or a missing app list key fail fast with IllegalArgumentException. A
        // key that is present with a null list leaves mWidgets null, so onStart loads from the
        // device.
        mScreensaver = getArguments().getParcelable("EXTRA_SCREENSAVER_INFO");
        if (mScreensaver == null) {
            throw new IllegalArgumentException("EXTRA_SCREENSAVER_INFO is null");
        }

        if (!getArguments().containsKey("EXTRA_APP_LIST")) {
            throw new IllegalArgumentException("EXTRA_APP_LIST must be set");
        }
        mScreenSaverCapability = getArguments().getBoolean("EXTRA_SCREEN_SAVER_CAPABILITY", false);
        final ArrayList apps = getArguments().getParcelableArrayList("EXTRA_APP_LIST");
        if (apps != null) {
            mWidgets = toDisplayables(getDevice(), apps, mScreenSaverCapability);
        }

        // Saved state overrides the values derived from the arguments, restoring the rows,
        // settings and tap flag from before recreation.
        if (savedInstanceState != null) {
            final InstanceState instanceState = savedInstanceState.getParcelable("EXTRA_INSTANCE_STATE");
            if (instanceState != null) {
                mWidgets = instanceState.widgets;
                mScreensaver = instanceState.screensaver;
                mIsUserInitiated = instanceState.userSelected;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending load once the fragment is destroyed.
        cancelLoad();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Set before applySelection runs, so the flag is true even when applySelection declines
        // the change.
        mIsUserInitiated = true;
        applySelection((PelraRoDisplayable) parent.getItemAtPosition(position));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final InstanceState instanceState = new InstanceState();
        instanceState.widgets = mWidgets;
        instanceState.screensaver = mScreensaver;
        instanceState.userSelected = mIsUserInitiated;

        outState.putParcelable("EXTRA_INSTANCE_STATE", instanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // If data wasn't loaded earlier and we have info now, start the loader
        if (((mLoadTask == null) || (mLoadTask.getStatus() == AsyncTask.Status.FINISHED)) && (mWidgets == null) &&
                (getAccount() != null) && (getDevice() != null)) {
            // Loads only when no task is pending, no rows are held, and both account and device
            // are known. A list from the arguments or restored state therefore skips the request.
            startLoad(getAccount(), getDevice());
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view now exists, so rows already held from the arguments or saved state are shown
        // without waiting for a load.
        updateList();
    }

    @Override
    public void onAccountChanged(final AccountVO account) {
        super.onAccountChanged(account);

        final DeviceVO device = getDevice();
        if (device != null) {
            // Reloads only when a device is already known.
            reloadData(account, device);
        }
    }

    @Override
    public void onDeviceChanged(final DeviceVO device) {
        super.onDeviceChanged(device);

        final AccountVO account = getAccount();
        if (account != null) {
            // Reloads only when an account is already set.
            reloadData(account, device);
        }
    }
}
