/*
 * Shows a paged list of store apps for one device, optionally narrowed by category, vendor and
 * selected package. Every load goes through StoreAppsLoadTask: loadApps cancels any running task,
 * then a reset load replaces the adapter's items, while a page load, triggered by the scroll
 * paginator's onLoadMore with the next offset, appends them. A ViewAnimator switches between busy,
 * error, list and empty views, and a progress footer shows during page loads. The hosting
 * BaseStoreActivity pushes device install states through onStatesChanged and refreshed app records
 * through onStoreAppReceived. The package, category and vendor filters survive recreation through
 * the parcelable State saved in onSaveInstanceState.
 */
package com.solnenix.jalvazo.ui.store;

import app.util.ViewUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.helpers.EndlessScrollListener;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.model.store.StoreApps;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.widget.ScrollStateListener;

import com.google.common.base.Objects;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StoreAppsListFragment extends ArgsFragment
        implements AdapterView.OnItemClickListener,
        EndlessScrollListener.OnLoadMoreListener,
        StoreAppsListStateHelperFragment.StateListener, BaseStoreActivity.StoreAppListener {

    private ListView listView;
    private View progressFooter;
    ViewAnimator animator;
    private StoreAppsAdapter adapter;
    /**
     * Number of items requested per load, read from resources in onAttach; a returned page shorter
     * than this turns paging off.
     */
    private int pageSize;
    private long deviceId;
    private long categoryId;
    private String categoryName;
    private StoreAppsLoadTask loadTask;
    /**
     * Latest package-name to DeviceAppState map from the activity. The load task reads it to
     * attach a state to each fetched app, and it stays null until the first onStatesChanged.
     */
    private Map packageStates;

    private String selectedPackage;
    /**
     * Set after the first successful load. onStart loads again only while it is false, so a first
     * load cancelled by onStop is retried on the next start.
     */
    private boolean loaded;
    /**
     * True once a load for the current selectedPackage has succeeded. selectPackage clears it, and
     * readArguments reloads while it is false.
     */
    private boolean filterApplied;
    /**
     * Null means no vendor filter; readArguments replaces it only with a non-zero vendor id.
     */
    private Integer vendorId;
    /**
     * Set by onArgumentsChanged so readArguments reloads when the new category id differs from the
     * previous one.
     */
    private boolean argumentsChanged;

    private final EndlessScrollListener paginator = new EndlessScrollListener();

    /**
     * Registers this fragment as the paginator's load-more listener, so onLoadMore receives the
     * offset to fetch next.
     */
    public StoreAppsListFragment() {
        paginator.setLoadMoreListener(this);
    }

    @Override
    public void onLoadMore(final int offset) {
        loadApps(false, offset);
    }

    /**
     * Requests an install only when the device has no usable copy of the app: either no known
     * state or a state of "error". Any other state leaves the selection unchanged.
     */
    void selectAppIfUnavailable(final StoreAppDisplayable appDisplayable) {

        final DeviceAppState appState = appDisplayable.getAppState();

        if (appState == null) {
            selectApp(appDisplayable.getApp());
            return;
        }

        final String appStateType = appState.getState();

        if ("error".equals(appStateType)) {
            selectApp(appDisplayable.getApp());
        }
    }

    /**
     * Puts the package name into the activity's query and, when an account is known, asks
     * WidgetManagerService to install the app on this fragment's device. deviceId is set in
     * readArguments and is 0 until then.
     */
    private void selectApp(final StoreApp app) {
        final BaseStoreActivity activity = (BaseStoreActivity)getActivity();

        if (activity != null) {
            activity.setQuery(app.getPackage());

            if (getAccount() != null) {
                WidgetManagerService
                        .sendAppInstall(activity, getAccount(), deviceId, app);
            }
        }
    }

    /**
     * Throws rather than returning null, so onCreate fails at once when the fragment has no
     * activity.
     */
    private BaseStoreActivity requireStoreActivity() {

        final BaseStoreActivity activity = (BaseStoreActivity)getActivity();

        if (activity == null) {
            throw new IllegalStateException("Not attached to Activity");
        }

        return activity;
    }

    /**
     * Saved form of the filters. Each nullable number is written as a 0/1 presence byte, followed
     * by the value only when the byte is 1, and the Parcel constructor must read the fields in
     * exactly the order they are written.
     */
    private static final class State implements Parcelable {
        String selectedPackage;
        Long categoryId;
        Integer vendorId;
        String categoryName;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(this.selectedPackage);

            if (categoryId == null) {
                dest.writeByte((byte)0);
            } else {
                dest.writeByte((byte)1);
                dest.writeLong(categoryId);
            }

            if (vendorId == null) {
                dest.writeByte((byte)0);
            } else {
                dest.writeByte((byte)1);
                dest.writeInt(vendorId);
            }

            dest.writeString(this.categoryName);
        }

        protected State(final Parcel in) {
            this.selectedPackage = in.readString();
            // A 0 byte means null was written with no long after it, so the next read moves
            // straight on to the vendor flag.
            final byte categoryIdNull = in.readByte();
            if (categoryIdNull == 0) {
                this.categoryId = null;
            } else {
                this.categoryId = in.readLong();
            }

            final byte vendorIdNull = in.readByte();
            if (vendorIdNull == 0) {
                this.vendorId = null;
            } else {
                this.vendorId = in.readInt();
            }
            this.categoryName = in.readString();
        }

        State() {
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(final Parcel source) {
                return new State(source);
            }

            @Override
            public State[] newArray(final int size) {
                return new State[size];
            }
        };
    }

    // Animator children: 0 busy, 1 error, 2 list content, 3 empty
    private void applyResultView() {
        // An empty adapter shows child 3 instead of the list, for example after a reset load that
        // returned zero apps; errors use showErrorState instead.
        ViewUtils.setDisplayedChildIfChanged(animator,
                adapter.getItemCount() == 0
                        ? 3
                        : 2
        );
    }

    private void loadApps(final boolean reset, final int offset) {
        // Only one task from this fragment runs at a time, because the previous one is cancelled
        // first.
        cancelLoad();
        // Nothing starts until the account, device and activity are all available, so a call made
        // too early is simply dropped.
        if (getAccount() != null && getDevice() != null && getBaseActivity() != null) {
            loadTask = new StoreAppsLoadTask(getBaseActivity(), getAccount(),
                    getDevice(), selectedPackage, vendorId, categoryId, reset, pageSize, offset);
            // Reset loads go to the thread pool so they do not wait behind queued page loads, and
            // page loads go to the serial executor so they run one after another in order.
            loadTask.executeOnExecutor(
                    reset ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private void cancelLoad() {
        // A finished task is left alone. A cancelled task gets onCancelled instead of
        // onPostExecute, so its results do not reach the adapter.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    private void setFooterVisible(final boolean visible) {
        // Does nothing before the list and footer exist. The footer count check means repeated
        // calls with the same value have no extra effect.
        if (listView != null && progressFooter != null) {
            if (visible) {
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(progressFooter);
                }
            } else {
                if (listView.getFooterViewsCount() == 1) {
                    listView.removeFooterView(progressFooter);
                }
            }
        }
    }

    public void selectPackage(final String s) {
        // A different package restarts from offset 0 as a reset and marks the filter unapplied
        // until that load succeeds; passing the current package does nothing. The argument must
        // not be null.
        if (!s.equals(selectedPackage)) {
            selectedPackage = s;
            filterApplied = false;
            loadApps(true, 0);
        }
    }

    void showErrorState() {
        ViewUtils.setDisplayedChildIfChanged(animator, 1);
    }

    @Override
    public void onStatesChanged(final Map states) {
        // Stores the map for later loads and, when the adapter exists, pushes it into rows already
        // shown.
        packageStates = states;
        if (adapter != null) {
            adapter.updateStates(states);
        }
    }

    @Override
    public void onStoreAppReceived(final StoreApp item) {
        //We need to update the reference if it was changed
        final int count = adapter.getCount();
        StoreApp adapterItem;
        // Replaces the app in the first row with the same package name and stops there; an app
        // that is not in the list is ignored.
        for (int i = 0; i < count; i++) {
            adapterItem = ((StoreAppDisplayable) adapter.getItem(i)).getApp();
            if (item.packageNameEquals(adapterItem)) {
                adapter.updateItem(i, item);
                return;
            }
        }
    }

    @Override
    public void onArgumentsChanged(final Bundle args) {
        // The flag is set before delegating to the superclass; readArguments consults it to decide
        // whether a category change should force a reload.
        argumentsChanged = true;
        super.onArgumentsChanged(args);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        final Context activity = getActivity();
        // The fragment casts its activity to BaseStoreActivity in many places, so any other host
        // is rejected here.
        if (!(activity instanceof BaseStoreActivity)) {
            throw new RuntimeException("Can only be attached to StoreActivity");
        } else {
            ((BaseStoreActivity)activity).resetDialogFlag();
        }

        pageSize = activity.getResources().getInteger(R.integer.lm_page_size_apps);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the filters saved by onSaveInstanceState under the same key; a bundle without
        // that entry leaves the fields unchanged.
        if (savedInstanceState != null) {
            final State savedState = savedInstanceState.getParcelable("EXTRA_STATE");

            if (savedState != null) {
                selectedPackage = savedState.selectedPackage;
                vendorId = savedState.vendorId;
                categoryId = savedState.categoryId;
                categoryName = savedState.categoryName;
            }
        }

        if (categoryName != null && getBaseActivity().getSupportActionBar() != null) {
            getBaseActivity().getSupportActionBar().setTitle(categoryName);
        }

        // The adapter is created here rather than with the view, so its items outlive view
        // recreation; onViewCreated then shows them at once.
        adapter = new StoreAppsAdapter(getBaseActivity(), this);
        // Registers with the activity; onDestroy undoes this through onFragmentDestroyed.
        requireStoreActivity().onFragmentCreated(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_apps_list_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoad();
        final BaseStoreActivity activity = (BaseStoreActivity)getActivity();
        if (activity != null) {
            activity.onFragmentDestroyed(this);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {
        final BaseStoreActivity activity = (BaseStoreActivity)getActivity();

        if (activity != null) {
            // Only StoreAppDisplayable rows open details, and the row's icon view is passed along
            // with the app.
            final Object item = parent.getItemAtPosition(position);
            if (item instanceof StoreAppDisplayable) {
                activity.openAppDetails(((StoreAppDisplayable)item).getApp(),
                        view.findViewById(R.id.app_icon));
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final State state = new State();
        state.selectedPackage = selectedPackage;
        state.categoryId = categoryId;
        state.categoryName = categoryName;
        state.vendorId = vendorId;

        outState.putParcelable("EXTRA_STATE", state);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!loaded) {
            loadApps(true, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled page load is not resumed here; onStart reloads only when nothing has loaded
        // yet.
        cancelLoad();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // A ProgressBar serves as the footer shown during page loads.
        progressFooter = new ProgressBar(getActivity());


        animator = (ViewAnimator)view.findViewById(R.id.animator);
        listView = (ListView)view.findViewById(android.R.id.list);
        paginator.attachTo(listView);
        // Adding and then removing a header around setAdapter makes the ListView wrap the adapter,
        // so setFooterVisible can later add and remove the footer on this already populated list.
        listView.addHeaderView(progressFooter);
        listView.setAdapter(adapter);
        listView.removeHeaderView(progressFooter);
        listView.setOnItemClickListener(this);
        // Hides the soft keyboard as soon as the user starts dragging the list, unless the
        // activity is finishing.
        listView.setOnTouchListener(new ScrollStateListener(getActivity()) {
            @Override
            protected void onScrollStateChanged(final int state) {
                // 1: the user started dragging the list
                if (state == 1) {
                    final BaseStoreActivity activity = (BaseStoreActivity)StoreAppsListFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.hideKeyboard();
                    }
                }
            }
        });
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Retry restarts from the first page as a reset.
                loadApps(true, 0);
            }
        });

        // After view recreation with items still in the adapter, the list is shown right away
        // instead of staying on the busy view.
        if (!adapter.isEmpty()) {
            applyResultView();
        }
    }

    @Override
    protected void readArguments(final Bundle args) {
        super.readArguments(args);

        // Arguments are required; the null check comes after the superclass call.
        if (args == null) {
            throw new RuntimeException("Arguments must be supplied");
        }

        final BaseActivity activity = (BaseActivity)getActivity();
        // If the activity is gone or finishing, no filters are read and no load starts.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A missing category id reads as 0. The previous id is kept so that a change can be
        // detected, for example 5 to 7 with argumentsChanged set triggers a reset load.
        final long newCategoryId = args.getLong("extras.CATEGORY_ID", 0);
        final long oldCategoryId = categoryId;
        categoryId = newCategoryId;
        categoryName = args.getString("extras.EXTRA_CATEGORY_NAME");

        // A vendor id of 0 or an absent one keeps the current vendorId, so a vendor filter is not
        // cleared through arguments.
        final int vendorIdLocal = args.getInt("extras.VENDOR_ID", 0);
        if (vendorIdLocal != 0) {
            vendorId = vendorIdLocal;
        }

        if (getDevice() != null) {
            deviceId = getDevice().id;

            // A reset load starts when the category changed after an argument update, or when no
            // load for the current package has succeeded yet.
            if ((argumentsChanged && (oldCategoryId != categoryId)) || !filterApplied) {
                loadApps(true, 0);
            }
        }
    }

    /**
     * Fetches one page of apps for the filters captured at construction and wraps each app with
     * its install state. Failures come back as a RequestResult carrying the exception instead of
     * being thrown, so onPostExecute handles every outcome.
     */
    private final class StoreAppsLoadTask extends AsyncTask<Void, Void, RequestResult<List<StoreAppDisplayable>>> {

        private final AccountVO account;
        private final DeviceVO device;
        private final String selectedPackage;
        private final Integer vendorId;
        private final long categoryId;
        private final boolean reset;
        private final int pageSize;
        private final int offset;

        private final BaseStoreActivity activity;
        private final String threadName = "StoreAppsLoadTask";
        private long startTime;

        StoreAppsLoadTask(final BaseStoreActivity activity,
                          final AccountVO account,
                          final DeviceVO device,
                          final String selectedPackage,
                          final Integer vendorId,
                          final long categoryId,
                          final boolean reset,
                          final int pageSize,
                          final int offset) {
            super();
            this.activity = activity;
            this.account = account;
            this.device = device;
            this.selectedPackage = selectedPackage;
            this.categoryId = categoryId;
            this.reset = reset;
            this.pageSize = pageSize;
            this.offset = offset;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (reset) {
                // Only a reset covers the list with the busy view; a page load keeps the list
                // visible and shows the footer instead.
                ViewUtils.setDisplayedChildIfChanged(animator, 0);
            }

            setFooterVisible(!reset);
            // Start time for the load duration reported in onPostExecute.
            startTime = SystemClock.uptimeMillis();
        }

        @Override
        protected RequestResult<List<StoreAppDisplayable>> doInBackground(final Void... params) {

            // Names the worker thread after the task.
            Thread.currentThread().setName(threadName);
            RequestResult result = null;

            try {
                result = JalvaZoWeb.Store.getApps(
                        activity,
                        ApiClientFactory.getInstance(activity).getDefaultRequestFactory(),
                        this.account,
                        device.firmwareVersion,
                        selectedPackage,
                        vendorId,
                        categoryId,
                        this.pageSize,
                        this.offset
                );
            } catch (final CertificateException e) {
                // A certificate failure is returned as an error result, not thrown.
                return new RequestResult<>(e);
            }

            // Request errors are rewrapped with the list's result type so the caller sees only the
            // exception.
            if (result.exception != null) {
                return new RequestResult<>(result.exception);
            }

            // The body is cast to StoreApps; a null body becomes a NoContentException below.
            StoreApps resultApps = (StoreApps)result.result;

            if (resultApps != null) {
                final List<StoreApp> apps = resultApps.getAppsList();
                // A null app list yields an empty result, which shows the empty view on a reset.
                final List<StoreAppDisplayable> displayables = new ArrayList<>(
                        apps == null ? 0 : apps.size());

                if (apps != null && !apps.isEmpty()) {
                    StoreApp app;
                    for (int i = 0; i < apps.size(); i++) {
                        app = apps.get(i);
                        final StoreAppDisplayable displayable = new StoreAppDisplayable(app);
                        // The state is looked up by package name in the map as it stands while the
                        // task runs; apps with no entry get a null state.
                        displayable.setAppState(packageStates == null ? null
                                : (DeviceAppState)packageStates.get(app.getPackage()));

                        displayables.add(displayable);
                    }
                }

                return new RequestResult<List<StoreAppDisplayable>>(displayables);
            } else {
                // The response carried no content
                return new RequestResult<>(new NoContentException());
            }
        }

        @Override
        protected void onPostExecute(final RequestResult<List<StoreAppDisplayable>> result) {
            super.onPostExecute(result);

            // When the activity is finishing, paging is re-enabled and nothing else, views
            // included, is touched.
            if (activity.isFinishing()) {
                paginator.setEnabled(true);
                return;
            }

            // The duration in milliseconds since onPreExecute is sent as a timing event.
            AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(activity), "Store Apps",
                    "App List Load", SystemClock.uptimeMillis() - startTime);

            if (result.exception != null) {
                paginator.setEnabled(true);
                setFooterVisible(false);
                // Only a failed first page replaces the screen with the error view; a failed later
                // page just hides the footer and re-enables paging, so the user can scroll to try
                // again.
                if (offset == 0) {
                    showErrorState();
                }
            } else {
                loaded = true;
                // A reset replaces all items, and a page load appends to them.
                if (reset) {
                    adapter.setItems(result.result);
                } else {
                    adapter.addAll(result.result);
                }

                applyResultView();
                // Paging stays on only after a full page; with a page size of 20, a result of 20
                // keeps it on, while 7 marks the end of the list.
                paginator.setEnabled(result.result.size() >= StoreAppsListFragment.this.pageSize);
                setFooterVisible(false);

                // The filter counts as applied only if this task's package still matches the
                // fragment's current selection.
                if (Objects.equal(selectedPackage, StoreAppsListFragment.this.selectedPackage)) {
                    filterApplied = true;
                }
            }

        }
    }
}
