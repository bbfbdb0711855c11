/*
 * Shows the signed-in account's devices in a pull-to-refresh list and sends taps, multi-select
 * actions and toolbar items on to the setup, connection, rename, delete and inbox screens. The
 * host activity's loader manager runs DeviceCursorLoader, and onLoadFinished hands its cursor to
 * DeviceListAdapter, which picks one of two row layouts from the online column. A content observer
 * and an account-changed broadcast re-run the loader. onRefresh starts the fetch and ping services
 * and an inbox status task, and fetchReceiver stops the spinners when the fetch ends and may open
 * the subscription prompt. Listeners are registered in onAttach and removed in onDetach, and the
 * views and badge exist only after onViewCreated.
 */
package com.solnenix.jalvazo.ui.device.list;

import app.provider.ProviderContract;
import util.Logger;
import app.util.LoaderUtils;
import app.util.NetworkUtils;
import app.util.SqlUtils;
import app.util.StoreLauncher;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.helpers.DeviceListHelper;
import com.solnenix.jalvazo.helpers.GuideHelper;
import com.solnenix.jalvazo.helpers.JalvaZoConnectionDialogHelper;
import com.solnenix.jalvazo.model.inbox.InboxStatus;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.DeviceFetchService;
import com.solnenix.jalvazo.services.DevicePingService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.BaseFragment;
import com.solnenix.jalvazo.ui.DeviceListLoader;
import com.solnenix.jalvazo.ui.device.setup2.DeviceSetupIntroActivity;
import com.solnenix.jalvazo.ui.inbox.InboxActivity;
import settings.AppSettings;

import java.security.cert.CertificateException;

public final class DeviceListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        DeviceDeleteDialog.DeviceDeleteListener,
        DeviceRenameDialog.DeviceRenameListener, MenuProvider {

    private static final String TAG = "DeviceListFragment";

    /**
     * Every loader callback handles only this id and logs and ignores any other id; onDestroy and
     * onDetach destroy the loader under the same id.
     */
    private static final int LOADER_ID = 2131296800;

    /**
     * Bound to the main looper so that deviceObserver's onChange, and the loader call it makes,
     * run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ToastHelper toaster = ToastHelper.getInstance();
    private LocalBroadcastManager broadcastManager;

    private ViewAnimator animator;
    private SwipeRefreshLayout listRefresh;
    private SwipeRefreshLayout emptyRefresh;
    private ListView listView;
    private DeviceListAdapter adapter;

    /**
     * The last cursor delivered by the loader, kept so that a view created later builds its
     * adapter with rows already loaded instead of null; onLoaderReset clears it.
     */
    private Cursor cursor;

    private Drawable divider;

    /**
     * Created in onViewCreated, attached to the toolbar's inbox item in onPrepareMenu, and given
     * its count by FetchInboxTask.
     */
    private BadgeDrawable badge;

    /**
     * Keeps the subscription prompt to one launch per fragment instance, even when several
     * subscription broadcasts arrive.
     */
    private Boolean newsPrompted = Boolean.FALSE;

    /**
     * Both actions stop the refresh spinners in fetchReceiver, but only the subscriptions action
     * leads to checkSubscriptions.
     */
    private IntentFilter fetchFilter = new IntentFilter() {
        {
            addAction(" com.solnenix.jalvazo.services.ACTION_FETCH_COMPLETED");
            addAction("ACTION_FETCH_SUBSCRIPTIONS_FINISHED");
        }
    };

    /**
     * Drives the contextual action bar of the multi-select list, which offers delete for any
     * selection and rename only while exactly one row is checked.
     */
    private final AbsListView.MultiChoiceModeListener multiChoiceListener
            = new AbsListView.MultiChoiceModeListener() {
        // Saved in onCreateActionMode so that onItemCheckedStateChanged can show or hide it.
        private MenuItem renameItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.device_selected, menu);
            renameItem = menu.findItem(R.id.menu_rename_device);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Context activity = getActivity();
            if (activity == null) {
                return false;
            }
            switch (item.getItemId()) {
                case R.id.menu_remove_device:
                    // The delete dialog opens only with an account and an attached fragment, but
                    // the mode is finished in every case so the selection is cleared. The checked
                    // ids are the rows' _id values, which CursorAdapter reports as stable ids.
                    if (loadAccount() != null && isAdded()) {
                        DeviceDeleteDialog dialog =
                                DeviceDeleteDialog.newInstance(loadAccount(),
                                        listView.getCheckedItemIds());
                        dialog.setListener(DeviceListFragment.this);
                        dialog.show(getParentFragmentManager(), TAG);
                    }
                    mode.finish();
                    return true;
                case R.id.menu_rename_device:
                    // Rename is visible only while one row is checked, so ids[0] is that row's
                    // _id, and the device record is read from the provider by it.
                    long [] ids = listView.getCheckedItemIds();
                    long deviceId = ids[0];
                    DeviceVO deviceVO = DeviceVO.getById(
                            activity.getContentResolver(),
                            deviceId
                    );
                    // The rename dialog needs an account, an attached fragment and a device row
                    // found for the id; otherwise the mode just closes.
                    if (loadAccount() != null && isAdded() &&
                            activity.getContentResolver() != null &&
                            deviceVO != null) {
                        DeviceRenameDialog dialogFragment =
                                DeviceRenameDialog.newInstance(loadAccount(), deviceVO);
                        dialogFragment.setListener(DeviceListFragment.this);
                        dialogFragment.show(getParentFragmentManager(), TAG);
                    }
                    mode.finish();
                    return true;
                default:
                    // Returning false leaves the unknown item unhandled, and the action mode stays
                    // open.
                    Logger.w(TAG, "Unknown menu item id: " + item.getItemId());
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(
                ActionMode mode,
                int position,
                long id,
                boolean checked
        ) {
            // For example, checking a second row makes the length 2 and hides rename, and
            // unchecking one brings it back to 1 and shows it again.
            long[] ids = listView.getCheckedItemIds();
            renameItem.setVisible(ids.length == 1);
        }
    };

    /**
     * Registered in onAttach for the account-device link URI and for the device URI with its
     * descendants, so a change to either one re-runs the device loader.
     */
    private final ContentObserver deviceObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadDevices();
        }
    };

    private final BroadcastReceiver accountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadDevices();
        }
    };

    /**
     * Either fetch action ends a refresh, so both spinners are stopped whichever action arrives;
     * each is null-checked because the broadcast can arrive before the views exist.
     */
    private final BroadcastReceiver fetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listRefresh != null) {
                listRefresh.setRefreshing(false);
            }
            if (emptyRefresh != null) {
                emptyRefresh.setRefreshing(false);
            }

            // Only the subscriptions action carries the subscription extra that checkSubscriptions
            // reads.
            if (intent.getAction() != null
                    && intent.getAction()
                    .equals("ACTION_FETCH_SUBSCRIPTIONS_FINISHED")) {
                checkSubscriptions(intent);
            }
        }
    };

    /**
     * Uses the thread-pool executor so the request does not queue behind other AsyncTasks on the
     * default serial executor. The account may be null when the fragment is detached or the lookup
     * fails, and the task passes it on unchanged.
     */
    private void fetchInbox() {
        new FetchInboxTask(loadAccount()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skipped while detached, because the loader manager belongs to the host activity.
     */
    private void reloadDevices() {
        if (isAdded()) {
            LoaderUtils.initLoader(getActivityLoaderManager(), LOADER_ID, this);
        }
    }

    /**
     * Returns at once when both subscription flags are known. For example, a missing extra or a
     * null news flag falls through and opens NewAndPromotionsActivity, but only the first time.
     */
    private void checkSubscriptions(Intent intent) {
        UserInfo.Subscription subscription =
                intent.getParcelableExtra("DeviceFetchService.EXTRA_SUBSCRIPTIONS");
        if (subscription != null && subscription.isNewsSubscribed() != null
                && subscription.isPromotionsSubscribed() != null) {
            return;
        }

        if (!newsPrompted) {
            newsPrompted = true;
            NewAndPromotionsActivity.start(getActivity());
        }
    }

    /**
     * Looks up the account whose id AppSettings stores. It returns null when the fragment is
     * detached or when the provider throws ProviderReturnedNullException, so every caller has to
     * handle null.
     */
    private AccountVO loadAccount() {
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        long accountId = AppSettings.getInstance(context).getAccountId();
        AccountVO accountVO = null;
        try {
            accountVO = AccountVO.getById(contentResolver, accountId);
        } catch (ProviderReturnedNullException ex) {
            // ignore
        }
        return accountVO;
    }

    /**
     * Shows exactly one of the two refresh layouts. Both are SwipeRefreshLayouts, so
     * pull-to-refresh works with rows and without them, and INVISIBLE keeps the hidden one's
     * layout space.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            boolean isEmpty = adapter.isEmpty();
            listRefresh.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
            emptyRefresh.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void onEmptyViewClick(View v) {
        openSetup();
    }

    private void onBannerClick(View v) {
        StoreLauncher.INSTANCE.openUrl(
                requireActivity(),
                "https://developer.vendor.example/url/banner_upgrade_to_time2022",
                R.string.upgrade_to_time2022
        );
    }

    /**
     * After devices are deleted, runs a full network refresh so the list matches the server.
     */
    @Override
    public void onDevicesDeleted(DeviceDeleteDialog dialog) {
        onRefresh();
    }

    /**
     * Returns true when the setup intro was started and false when the fragment has no activity.
     */
    boolean openSetup() {
        Context context = getActivity();

        if (context != null) {
            Intent intent = new Intent(context, DeviceSetupIntroActivity.class);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores null data, a detached fragment and foreign loader ids. The cursor is stored even
     * when there is no adapter yet, so onViewCreated can use it later, and the animator moves to
     * child 1 only if it is not already showing it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            Logger.w(TAG, "onLoadFinished() data is null.");
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (loader.getId() != LOADER_ID) {
            Logger.w(TAG, "Unknown loader id: " + loader.getId());

            return;
        }

        cursor = data;

        if (adapter != null) {
            // swapCursor does not close the old cursor, which the loader still owns.
            adapter.swapCursor(data);
            updateEmptyState();
        }

        ViewUtils.setDisplayedChildIfChanged(animator, 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() != LOADER_ID) {

            Logger.w(TAG, "Unknown loader id: " + loader.getId());

            return;
        }

        // changeCursor(null) also closes the cursor the adapter held, which leaves the list empty.
        cursor = null;
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    // Performs network refresh
    @Override
    public void onRefresh() {
        // When offline, it stops both spinners and shows a toast. Otherwise it shows both spinners
        // and starts the device fetch, an availability ping and an inbox status request, and
        // fetchReceiver stops the spinners when the fetch service reports back. listRefresh and
        // emptyRefresh are assumed to be set by onViewCreated.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // If the network's not available...
        if (!NetworkUtils.isNetworkConnected(activity)) {
            listRefresh.setRefreshing(false);
            emptyRefresh.setRefreshing(false);

            toaster.showToast(activity, R.string.no_network_connection, Toast.LENGTH_SHORT);

            return;
        }

        listRefresh.setRefreshing(true);
        emptyRefresh.setRefreshing(true);

        DeviceFetchService.start(activity);

        if (NetworkUtils.isNetworkConnected(activity)) {
            DevicePingService.requestAvailabilityCheck(activity);
        }

        fetchInbox();
    }

    @Override
    public void onMenuClosed(Menu menu) {
        MenuProvider.super.onMenuClosed(menu);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.device_list, menu);
    }

    /**
     * Attaches the badge created in onViewCreated to the toolbar's inbox item. Because each
     * prepare hides it, a count shown earlier stays hidden until the next FetchInboxTask sets it
     * again.
     */
    @Override
    public void onPrepareMenu(Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        Toolbar toolbar =
                requireActivity().
                        findViewById(R.id.toolbar);
        BadgeUtils.attachBadgeDrawable(
                badge,
                toolbar,
                R.id.menu_inbox
        );
        badge.setVisible(false);
    }

    /**
     * Registers the broadcast receivers and the content observer only when the host is
     * DeviceListActivity, and throws for any other host. The link URI is watched without
     * descendants and the device URI with them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Context activity = getActivity();
        if (activity instanceof DeviceListActivity) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);

            broadcastManager.registerReceiver(
                    accountChangedReceiver,
                    new IntentFilter("com.solnenix.jalvazo.ACTION_ACCOUNT_CHANGED")
            );

            broadcastManager.registerReceiver(
                    fetchReceiver,
                    fetchFilter
            );

            activity.getContentResolver().registerContentObserver(
                    ProviderContract.AccountsDevices.ACCOUNTS_DEVICES_URI,
                    false,
                    deviceObserver
            );
            activity.getContentResolver().registerContentObserver(
                    ProviderContract.Devices.CONTENT_URI,
                    true,
                    deviceObserver
            );
        } else {
            throw new RuntimeException("Can only be attached to HomeActivity");
        }

    }

    /**
     * Builds the loader for the account id currently stored in AppSettings; returns null when
     * detached or for an unknown id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity == null) {

            return null;
        }

        if (id != LOADER_ID) {
            Logger.w(TAG, "Unknown loader id: " + id);

            return null;
        }

        long accountId = AppSettings.getInstance(activity).getAccountId();
        return new DeviceCursorLoader(
                activity,
                accountId
        );
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_device_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the helper so that destroying works whether or not the loader was ever started.
        LoaderUtils.destroyLoaderIfExists(getActivityLoaderManager(), LOADER_ID);
    }

    /**
     * Undoes the registrations made in onAttach and destroys the loader. broadcastManager is set
     * there whenever attach succeeded, because onAttach throws for any other host.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            broadcastManager.unregisterReceiver(accountChangedReceiver);
            broadcastManager.unregisterReceiver(fetchReceiver);
            activity.getContentResolver().unregisterContentObserver(deviceObserver);

            LoaderManager loaderManager = activity.getLoaderManager();
            loaderManager.destroyLoader(LOADER_ID);
        }
    }

    /**
     * Reads the row through the projection's indexes: column 3 as the online flag, column 1 as the
     * name, column 7 as the Wi-Fi SSID and column 4 as the connect exception. The id is the row's
     * _id.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BaseActivity context = (BaseActivity) getActivity();
        if (context != null) {
            Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
            JalvaZoConnectionDialogHelper.getInstance().connect(
                    context,
                    id,
                    cursor.getInt(3) != 0,
                    cursor.getString(1),
                    cursor.getString(7),
                    cursor.getString(4)
            );
        }
    }

    /**
     * Refreshes the inbox badge on every resume, but only when a network is connected.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (NetworkUtils.isNetworkConnected(requireContext())) {
            fetchInbox();
        }
    }

    /**
     * Wires up the views after inflation. The adapter starts with any cursor already delivered,
     * reloadDevices then starts or reuses the loader, and the badge is created here for
     * onPrepareMenu.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DeviceListActivity activity = (DeviceListActivity) getActivity();
        if (activity == null) {

            return;
        }

        // Tied to the view lifecycle, so the menu provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
        animator = (ViewAnimator) view.findViewById(R.id.device_list_animator);
        listRefresh = (SwipeRefreshLayout) view.findViewById(R.id.list_container);
        emptyRefresh = (SwipeRefreshLayout) view.findViewById(R.id.empty_refresh);

        listRefresh.setOnRefreshListener(this);
        emptyRefresh.setOnRefreshListener(this);
        ViewUtils.setDefaultRefreshColors(activity.getResources(), listRefresh, emptyRefresh);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new DeviceListAdapter(activity, cursor);
        listView.setAdapter(adapter);

        View empty = view.findViewById(android.R.id.empty);

        empty.setOnClickListener(this::onEmptyViewClick);
        listView.setMultiChoiceModeListener(multiChoiceListener);

        view.findViewById(R.id.banner).setOnClickListener(this::onBannerClick);

        reloadDevices();
        updateEmptyState();

        divider = listView.getDivider();

        badge = BadgeDrawable.create(requireContext());
        badge.setBadgeGravity(Gravity.TOP | Gravity.END);
    }

    @Override
    public void onDeviceRenamed(DeviceRenameDialog dialog, String newName) {
        Logger.d(TAG, "Device name updated to" + newName);
    }

    /**
     * Handles add-device and inbox; returning false for other items lets other handlers process
     * them.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_device) {
            openSetup();
            return true;
        }
        if (item.getItemId() == R.id.menu_inbox) {
            InboxActivity.Companion.start(requireContext());
            return true;
        }
        return false;
    }

    /**
     * Reads the poll token on the UI thread, requests the inbox status in the background and
     * updates the badge on the UI thread. A count of 3 shows "3", and 0 hides the badge. If the
     * result carries no status, for example when a CertificateException was wrapped, the badge is
     * left as it was.
     */
    private class FetchInboxTask extends AsyncTask<Void, Void, RequestResult<InboxStatus>> {
        @Nullable
        private final AccountVO account;
        private Long pollToken;

        FetchInboxTask(@Nullable AccountVO account) {
            super();

            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Read before the background work starts, so doInBackground only uses the value it was
            // given.
            pollToken = AppSettings
                    .getInstance(getContext())
                    .getPollToken();
        }

        @Override
        protected RequestResult<InboxStatus> doInBackground(Void... params) {

            try {
                return JalvaZoWeb.Inbox.getInboxStatus(
                        getContext().getApplicationContext(),
                        ApiClientFactory.getInstance(getActivity()).getDefaultRequestFactory(),
                        account,
                        pollToken
                );
            } catch (CertificateException e) {
                // Wraps the failure in a result so that onPostExecute still runs with a result
                // object instead of the task failing.
                return new RequestResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(@NonNull RequestResult<InboxStatus> requestResult) {
            super.onPostExecute(requestResult);
            InboxStatus status = requestResult.result;
            if (status != null) {
                int count = status.getNewMessages();
                badge.setNumber(count);
                badge.setVisible(count != 0);
            }
        }
    }

    // Column order defines the indices read by the adapter and the click handler.
    private interface DeviceColumns {

        Uri contentUri = ProviderContract.Devices.CONTENT_URI;
        /**
         * Index map used elsewhere: 0 _id, 1 name, 2 mode, 3 online, 4 connect exception, 5
         * battery level, 6 charging, 7 Wi-Fi SSID.
         */
        String[] projection = {
                "_id",
                "device_name",
                "device_mode",
                "device_is_online",
                "device_connect_exception",
                "device_battery_level",
                "device_battery_is_charging",
                "device_wifi_ssid"
        };
    }

    /**
     * Queries the device rows whose ids DeviceListLoader passes in for the account, sorted with
     * online devices first and then by name. For example, an online "Zed" comes before an offline
     * "Alpha".
     */
    private static final class DeviceCursorLoader extends DeviceListLoader {

        DeviceCursorLoader(Context context, long accountId) {
            super(context, accountId);
        }

        @Override
        protected Cursor queryDevices(ContentResolver contentResolver, long[] deviceIds) {
            return contentResolver.query(
                    DeviceColumns.contentUri,
                    DeviceColumns.projection,
                    SqlUtils.inClauseLongs("_id", deviceIds),
                    null,
                    "device_is_online DESC,device_name"
            );
        }
    }

    /**
     * Uses two row types chosen from the online column: type 0 (online) uses the primary layout
     * with a battery status view, and type 1 uses the secondary layout without one. The third
     * constructor argument turns on auto-requery.
     */
    private static final class DeviceListAdapter extends CursorAdapter {

        private final DeviceListActivity activity;
        private final LayoutInflater inflater;
        /**
         * Read once in the constructor, so a settings change takes effect only when a new adapter
         * is built.
         */
        private final boolean showTooltip;

        private GuideHelper tooltip;
        /**
         * Makes the guide start at most once for each adapter instance.
         */
        private boolean tooltipShown;

        DeviceListAdapter(DeviceListActivity activity, Cursor cursor) {
            super(activity, cursor, true);

            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.showTooltip = AppSettings.getInstance(activity).isShowTooltip();
        }

        /**
         * Inflates the layout for the row's type. When the cursor holds a single row, it adds 20dp
         * of top padding to the title; at a density of 2.0 that is 40px.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v;
            if (getItemViewType(cursor.getPosition()) == 0) {
                v = newPrimaryView(context, cursor, parent);
            } else {
                v = newSecondaryView(context, cursor, parent);
            }

            if (cursor.getCount() == 1 && cursor.getPosition() == 0) {
                ViewHolder holder = (ViewHolder) v.getTag();
                TextView title = holder.title;
                int extraTop = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        20,
                        context.getResources().getDisplayMetrics()
                );
                title.setPadding(
                        title.getPaddingLeft(),
                        title.getPaddingTop() + extraTop,
                        title.getPaddingRight(),
                        title.getPaddingBottom()
                );
            }

            return v;
        }

        View newPrimaryView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = inflater.inflate(R.layout.adapter_device_list, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            holder.status = (TextView) view.findViewById(R.id.device_status);
            view.setTag(holder);

            return view;
        }

        /**
         * This layout has no status view, so holder.status stays null for these rows and
         * bindSecondaryRow never reads it.
         */
        View newSecondaryView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = inflater.inflate(R.layout.adapter_connected_device_list, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (getItemViewType(cursor.getPosition()) == 0) {
                bindPrimaryRow(view, context, cursor);
            } else {
                bindSecondaryRow(view, context, cursor);
            }
        }

        /**
         * Fills the title from the name, sets the mode icon from column 2, and hides the subtitle
         * when the SSID is null or empty. It sets the battery badge from the level in column 5 and
         * the charging flag in column 6.
         */
        private void bindPrimaryRow(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.title.setText(cursor.getString(1));
            DeviceListHelper.applyModeIcon(
                    holder.title,
                    cursor.getString(2)
            );

            if (TextUtils.isEmpty(
                    cursor.getString(7))) {
                holder.subtitle.setVisibility(View.INVISIBLE);
            } else {
                holder.subtitle.setText(
                        cursor.getString(
                                7));
                holder.subtitle.setVisibility(View.VISIBLE);
            }

            DeviceListHelper.applyCountBadge(
                    holder.status,
                    cursor.getInt(5),
                    cursor.getInt(
                            6) != 0);

            // Starts the guide on the first row's icon the first time position 0 is bound, and
            // only when tooltips are turned on in the settings.
            if (showTooltip && !tooltipShown && cursor.getPosition() == 0) {
                tooltipShown = true;
                View deviceIcon = view.findViewById(R.id.icon);
                if (tooltip == null) {
                    tooltip = activity.getGuideHelper();
                }
                tooltip.addFocusView(deviceIcon);
                tooltip.addTip(deviceIcon, 2,
                        1,
                        R.id.device_list_tooltip);
                tooltip.startGuide();
            }
        }

        private void bindSecondaryRow(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(cursor.getString(1));

            if (TextUtils.isEmpty(
                    cursor.getString(7))) {
                holder.subtitle.setVisibility(View.INVISIBLE);
                return;
            }

            holder.subtitle.setText(
                    cursor.getString(7));
            holder.subtitle.setVisibility(View.VISIBLE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Moves the adapter's shared cursor. The adapter's binding calls pass the cursor's current
         * position, so the cursor stays on the row being built; any nonzero online value gives
         * type 0.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            if (cursor.getInt(3) != 0) {
                return 0;
            }
            return 1;
        }

        /**
         * Stored in the row view's tag so that binding does not look up the child views again.
         */
        private static final class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView status;
        }
    }

}
