/*
 * Runs a store screen that switches between a subclass-chosen content fragment and a search list
 * fragment inside R.id.store_content, with a ViewAnimator whose child 1 holds that content. A
 * StoreAppsListStateHelperFragment, added by tag, owns per-app device states. The activity relays
 * its state changes to registered fragments, shows or hides an AppStateDialog, and flushes error
 * states when that dialog closes. Fragments are tracked through weak references added in
 * onFragmentCreated and pruned whenever the list is walked. Search text is debounced by
 * ActivityHandler before it reaches list fragments. Query, search expansion, extras and animator
 * child survive recreation through the parcelable State.
 */
package com.solnenix.jalvazo.ui.store;

import app.tortarix.TortaRixFragment;
import util.Preconditions;
import app.util.ViewUtils;

import account.AccountStore;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.ui.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseStoreActivity extends BaseDeviceActivity implements StoreAppsListStateHelperFragment.StateListener, DialogInterface.OnDismissListener {

    /**
     * Child 1 is the store content; any other displayed child means content is not shown yet,
     * which isWaitingForContent reports.
     */
    ViewAnimator contentAnimator;
    /**
     * Extra arguments merged into every fragment that switchToViewState creates, and carried
     * across recreation in State.
     */
    private Bundle extras;

    private ActionBar actionBar;
    private InputMethodManager inputMethodManager;
    private SearchView searchView;
    /**
     * Last query applied by applyQuery. It is saved in State and re-applied to list fragments
     * registered later.
     */
    private String query;
    /**
     * Whether the search view is expanded. It is saved in State so that onCreateOptionsMenu can
     * expand the view again.
     */
    private boolean searchExpanded;
    private StoreAppsListStateHelperFragment stateHelperFragment;

    /**
     * Created lazily on the first state change that needs it and reused afterwards, so the kind
     * chosen at that moment stays for this instance.
     */
    private AppStateDialog dialog;
    /**
     * Chooses the retry dialog over the loading dialog, but it is read only when the dialog is
     * first created; resetDialogFlag clears it.
     */
    private boolean alternateDialog;
    /**
     * Makes requestDeviceInfo start the repository update at most once per instance. It is not
     * part of State, so a recreated activity starts again from false.
     */
    private boolean deviceSettingsStarted;
    /**
     * Last account and device seen by the callbacks, kept to tell whether a new value actually
     * differs.
     */
    private AccountVO account;
    private DeviceVO device;
    private ViewState viewState;
    /**
     * Helper state data that arrived before the helper fragment was attached; onFragmentCreated
     * replays it and then clears it.
     */
    private StoreAppsListStateHelperFragment.AppsStateHelperData pendingStateData;

    /**
     * Weak references to registered ArgsFragments, so the list never keeps a destroyed fragment
     * alive; every walk over the list drops references that were cleared.
     */
    private final List<WeakReference<Fragment>> fragments = new LinkedList();
    /**
     * Bound to the main looper so that delayed queries run on the UI thread.
     */
    private final ActivityHandler handler = new ActivityHandler(Looper.getMainLooper(), this);
    private final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opening the search view switches to the search list fragment and hides the action
            // bar title while the field is open.
            setViewState(ViewState.SEARCH);
            BaseStoreActivity.this.actionBar.setDisplayShowTitleEnabled(false);
            BaseStoreActivity.this.searchExpanded = true;
        }
    };
    private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // Closing the search view restores the content fragment and the title. Returning false
            // lets SearchView run its default close behaviour.
            BaseStoreActivity.this.setViewState(ViewState.CONTENT);
            BaseStoreActivity.this.searchExpanded = false;
            BaseStoreActivity.this.actionBar.setDisplayShowTitleEnabled(true);
            return false;
        }
    };
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String str) {
            // Clearing the text cancels any pending debounced query, so an older text cannot be
            // applied after the screen returns to content.
            if (str.isEmpty()) {
                BaseStoreActivity.this.handler.removeMessages(1);
                BaseStoreActivity.this.setViewState(ViewState.CONTENT);
                return false;
            }
            // The state switches to SEARCH only when a state is already set and differs. With a
            // null state the fragments are left untouched and only the query is scheduled.
            if (BaseStoreActivity.this.getViewState() != null && BaseStoreActivity.this.getViewState() != ViewState.SEARCH) {
                BaseStoreActivity.this.setViewState(ViewState.SEARCH);
            }
            BaseStoreActivity.this.handler.scheduleQuery(str);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String str) {
            // Submitting is consumed and does nothing more; the debounced change above is the only
            // path that applies a query.
            return true;
        }
    };

    /**
     * CONTENT commits the subclass fragment without a back stack entry; SEARCH commits
     * StoreAppsListFragment onto the back stack.
     */
    private enum ViewState {
        SEARCH,
        CONTENT
    }

    /**
     * Implemented by fragments that want the StoreApp carried in an intent or an activity result;
     * deliverStoreApp calls it.
     */
    interface StoreAppListener {
        void onStoreAppReceived(StoreApp storeApp);
    }

    /**
     * Snapshot of search and animator state, written in onSaveInstanceState and read back in
     * onCreate; the activity touches its fields only through the static accessors.
     */
    private static final class State implements Parcelable {
        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            @Override
            public State createFromParcel(Parcel parcel) {
                return new State(parcel);
            }

            @Override
            public State[] newArray(int i) {
                return new State[i];
            }
        };
        private int displayedChild;
        private Bundle extras;
        private String query;
        private boolean searchExpanded;

        private State() {
        }

        static int getDisplayedChild(State state) {
            return state.displayedChild;
        }

        static Bundle getExtrasOf(State state) {
            return state.extras;
        }

        static boolean isSearchExpanded(State state) {
            return state.searchExpanded;
        }

        static String getQuery(State state) {
            return state.query;
        }

        static void setDisplayedChild(State state, int displayedChild) {
            state.displayedChild = displayedChild;
        }

        static void setExtras(State state, Bundle extras) {
            state.extras = extras;
        }

        static void setSearchExpanded(State state, boolean searchExpanded) {
            state.searchExpanded = searchExpanded;
        }

        static void setQuery(State state, String query) {
            state.query = query;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The field order here must match the Parcel constructor exactly, because Parcel
            // values are read back by position. The boolean travels as 1 or 0.
            parcel.writeString(this.query);
            parcel.writeInt(this.searchExpanded ? 1 : 0);
            parcel.writeInt(this.displayedChild);
            parcel.writeBundle(this.extras);
        }

        private State(Parcel parcel) {
            this.query = parcel.readString();
            this.searchExpanded = parcel.readInt() != 0;
            this.displayedChild = parcel.readInt();
            // The class loader lets the Bundle unparcel custom Parcelable values it contains.
            this.extras = parcel.readBundle(State.class.getClassLoader());
        }
    }

    // Delays search queries so that a query is only applied once typing pauses.
    private static final class ActivityHandler extends Handler {
        /**
         * Held weakly so that a pending delayed message does not keep a finished activity alive; a
         * cleared reference turns the message into a no-op.
         */
        private final WeakReference activity;

        ActivityHandler(Looper looper, BaseStoreActivity baseStoreActivity) {
            super(looper);
            this.activity = new WeakReference(baseStoreActivity);
        }

        void scheduleQuery(String str) {
            // Removing the pending message first restarts the one-second wait on every keystroke.
            // Example: "ca" typed at 0 ms and "cam" at 400 ms leaves only "cam", which is applied
            // at 1400 ms.
            removeMessages(1);
            sendMessageDelayed(obtainMessage(1, str), 1000L);
        }

        @Override
        public void handleMessage(android.os.Message message) {
            // Only message 1 carries a query; any other message takes the default Handler path.
            if (message.what != 1) {
                super.handleMessage(message);
                return;
            }

            BaseStoreActivity baseStoreActivity = (BaseStoreActivity) this.activity.get();
            if (baseStoreActivity != null) {
                baseStoreActivity.applyQuery((String) Preconditions.requireNonNull(message.obj));
            }
        }
    }

    /**
     * Builds the argument Bundle for new fragments from the current account and device. When it
     * returns null, the extras are not merged.
     */
    protected abstract Bundle buildArguments(AccountVO accountVO, DeviceVO deviceVO);

    /**
     * Fragment class shown in the CONTENT state. It is also used to detect an existing content
     * fragment and, in onCreateOptionsMenu, to hide search for StoreAppIdeaFragment.
     */
    protected abstract Class getContentFragmentClass();

    private void switchToViewState(ViewState viewState) {
        // Arguments are built before any check, so account and device are passed through
        // requireNonNull even when no fragment ends up committed.
        Bundle bundleBuildArguments = buildArguments(Preconditions.requireNonNull(getAccountVO()), Preconditions.requireNonNull(getDevice()));
        // Outside SEARCH, an existing content fragment is reused: only the animator moves to child
        // 1 and no transaction is made. A null state also takes this path.
        if (viewState != ViewState.SEARCH) {
            Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
            while (it.hasNext()) {
                if (it.next().getClass() == getContentFragmentClass()) {
                    ViewUtils.setDisplayedChildIfChanged(this.contentAnimator, 1);
                    return;
                }
            }
        }
        String tag = null;
        Class contentFragmentClass = null;
        boolean addToBackStack = true;
        if (viewState == ViewState.CONTENT) {
            addToBackStack = false;
            tag = "TAG_CONTENT";
            contentFragmentClass = getContentFragmentClass();
        }
        if (viewState == ViewState.SEARCH) {
            contentFragmentClass = StoreAppsListFragment.class;
            tag = "TAG_SEARCH";
        }
        // Reached for a null state when no content fragment exists yet.
        if (viewState != ViewState.CONTENT && viewState != ViewState.SEARCH) {
            throw new IllegalArgumentException("Unknown view state");
        }
        // Extras overwrite keys of the same name from buildArguments, because putAll replaces
        // existing entries.
        if (getExtras() != null && bundleBuildArguments != null) {
            bundleBuildArguments.putAll(getExtras());
        }
        Class cls = contentFragmentClass;
        if (cls != null) {
            commitFragment(bundleBuildArguments, cls, tag, addToBackStack);
        }
    }

    private void deliverStoreApp(StoreApp storeApp) {
        // Forwards the app to every live StoreAppListener fragment and prunes cleared references
        // on the way. With no listener registered, the app is simply dropped.
        Iterator<WeakReference<Fragment>> it = this.fragments.iterator();
        while (it.hasNext()) {
            Fragment fragment = it.next().get();
            if (fragment == null) {
                it.remove();
            } else if (fragment instanceof StoreAppListener) {
                ((StoreAppListener) fragment).onStoreAppReceived(storeApp);
            }
        }
    }

    private void showContent() {
        setViewState(ViewState.CONTENT);
    }

    /**
     * Replaces whatever sits in R.id.store_content. With z true, the transaction is pushed under
     * the tag, so Back pops the search list off again.
     */
    private void commitFragment(Bundle bundle, Class<? extends Fragment> cls, String str, boolean z) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        Fragment fragment = Fragment.instantiate(this, cls.getName(), bundle);
        if (z) {
            transaction.addToBackStack(str);
        }
        transaction.replace(R.id.store_content, fragment, str);
        // Allowing state loss lets this run from callbacks that arrive after onSaveInstanceState,
        // at the cost that such a commit may be lost on recreation.
        transaction.commitAllowingStateLoss();
        showContentChild();
    }

    /**
     * Returns the helper's visible per-app states, or null while no helper is attached;
     * onFragmentCreated passes that null on to fragments.
     */
    public final Map getDeviceAppStates() {
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        if (storeAppsListStateHelperFragment != null) {
            return storeAppsListStateHelperFragment.getVisibleStates();
        }
        return null;
    }

    /**
     * Returns null while no helper is attached, so openAppDetails may launch the details screen
     * without state data.
     */
    protected final StoreAppsListStateHelperFragment.AppsStateHelperData getAppsStateHelperData() {
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        if (storeAppsListStateHelperFragment != null) {
            return storeAppsListStateHelperFragment.createStateData();
        }
        return null;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    protected ViewState getViewState() {
        return this.viewState;
    }

    /**
     * Does nothing until onCreateOptionsMenu has set up the search view.
     */
    void hideKeyboard() {
        if (this.inputMethodManager != null && this.searchView != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.searchView.getWindowToken(), 2);
        }
    }

    /**
     * Returns the helper's isLoaded result, or false whenever no helper is attached.
     */
    protected final boolean isLoading() {
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        return storeAppsListStateHelperFragment != null && storeAppsListStateHelperFragment.isLoaded();
    }

    /**
     * Marks a query on the helper only. Unlike applyQuery, it leaves the query field and the list
     * fragments untouched.
     */
    public final void setQuery(String str) {
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        if (storeAppsListStateHelperFragment != null) {
            storeAppsListStateHelperFragment.markQueued(str);
        }
    }

    protected final void reloadApps() {
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        if (storeAppsListStateHelperFragment != null) {
            storeAppsListStateHelperFragment.notifyDisplayChanged();
        }
    }

    /**
     * Hands the data to the helper when one is attached. Otherwise only the latest data is kept
     * until onFragmentCreated replays it.
     */
    protected final void setAppsStateHelperData(StoreAppsListStateHelperFragment.AppsStateHelperData appsStateHelperData) {
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        if (storeAppsListStateHelperFragment != null) {
            storeAppsListStateHelperFragment.restoreState(appsStateHelperData);
            this.pendingStateData = null;
        } else {
            this.pendingStateData = appsStateHelperData;
        }
    }

    void applyQuery(String str) {
        // The query is stored before forwarding, so list fragments registered later still receive
        // it in onFragmentCreated.
        this.query = str;
        Iterator<WeakReference<Fragment>> it = this.fragments.iterator();
        while (it.hasNext()) {
            Fragment fragment = it.next().get();
            if (fragment == null) {
                it.remove();
            } else if (fragment instanceof StoreAppsListFragment) {
                ((StoreAppsListFragment) fragment).selectPackage(str);
            }
        }
    }

    public void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    protected void resetDialogFlag() {
        this.alternateDialog = false;
    }

    protected void setViewState(ViewState viewState) {
        // Every call switches fragments, even when the state is unchanged; switchToViewState skips
        // the transaction only when a content fragment already exists.
        this.viewState = viewState;
        switchToViewState(viewState);
    }

    /**
     * Subclasses may override this; the details activity delegates the decision to its fragment.
     */
    protected boolean shouldShowDialog(Map map) {
        return AppStateDialog.hasErrors(map);
    }

    void showContentChild() {
        ViewUtils.setDisplayedChildIfChanged(this.contentAnimator, 1);
    }

    /**
     * True while the animator still shows another child than the content.
     */
    boolean isWaitingForContent() {
        return this.contentAnimator != null && this.contentAnimator.getDisplayedChild() != 1;
    }

    void onContentReady() {
        showContentChild();
    }

    public void openAppDetails(StoreApp storeApp, View view) {
        if (!isFinishing()) {
            // Request code 1 is the code onActivityResult checks. The current helper state data
            // travels along, so the details screen's handleIntent can hand it to its own helper.
            StoreAppDetailsActivity.launchFromActivity(this, storeApp, getAppsStateHelperData(), getLocalDeviceId(), 1, view);
        }
    }

    @Override
    public void onStatesChanged(Map map) {
        // Dialog handling is skipped once the activity is finishing, but fragments are still
        // notified below.
        if (!isFinishing()) {
            if (shouldShowDialog(map)) {
                if (this.dialog == null) {
                    // The dialog kind is fixed at creation; a later change to alternateDialog has
                    // no effect while this instance is kept.
                    this.dialog = this.alternateDialog ? AppStateDialog.createRetryDialog(this) : AppStateDialog.createLoadingDialog(this);
                    this.dialog.setOnDismissListener(this);
                }
                if (!this.dialog.isShowing()) {
                    this.dialog.show();
                }
            } else {
                AppStateDialog appStateDialog = this.dialog;
                if (appStateDialog != null && appStateDialog.isShowing()) {
                    this.dialog.dismiss();
                }
            }
        }
        // Relays the same map to every live fragment that is itself a StateListener, pruning
        // cleared references on the way.
        Iterator<WeakReference<Fragment>> it = this.fragments.iterator();
        while (it.hasNext()) {
            Fragment fragment = it.next().get();
            if (fragment == null) {
                it.remove();
            } else if (fragment instanceof StoreAppsListStateHelperFragment.StateListener) {
                ((StoreAppsListStateHelperFragment.StateListener) fragment).onStatesChanged(map);
            }
        }
    }

    @Override
    protected void requestDeviceInfo(AccountVO accountVO, DeviceVO deviceVO) {
        super.requestDeviceInfo(accountVO, deviceVO);
        // Only the first device request of this instance starts the repository update; later
        // requests run just the base behaviour.
        if (!this.deviceSettingsStarted) {
            this.deviceSettingsStarted = true;
            DeviceSettingsService.startAppsRepoUpdate(this, accountVO, deviceVO);
        }
    }

    protected void handleIntent(Intent intent) {
        StoreApp storeApp = (StoreApp) intent.getParcelableExtra("com.solnenix.jalvazo.ui.store.EXTRA_STORE_APP");
        if (storeApp != null) {
            deliverStoreApp(storeApp);
        }
        StoreAppsListStateHelperFragment.AppsStateHelperData appsStateHelperData = (StoreAppsListStateHelperFragment.AppsStateHelperData) intent.getParcelableExtra("com.solnenix.jalvazo.ui.store.EXTRA_APP_STATE_HELPER_DATA");
        if (appsStateHelperData != null) {
            setAppsStateHelperData(appsStateHelperData);
        }
    }

    @Override
    protected void handleDeviceStateChanged(DeviceVO deviceVO) {
        super.handleDeviceStateChanged(deviceVO);
        DeviceVO deviceVO2 = this.device;
        this.device = deviceVO;
        // The update starts on the first device seen, even without an account. Afterwards it
        // starts only when the firmware version changes and an account is loaded. Example:
        // firmware "2.0" to "2.1" with an account triggers it; "2.0" to "2.0" does not.
        if (deviceVO2 == null || (!deviceVO.firmwareVersion.equals(deviceVO2.firmwareVersion) && this.account != null)) {
            DeviceSettingsService.startAppsRepoUpdate(this, this.account, this.device);
        }
        StoreAppsListStateHelperFragment storeAppsListStateHelperFragment = this.stateHelperFragment;
        if (storeAppsListStateHelperFragment != null) {
            storeAppsListStateHelperFragment.setDevice(this.device);
        }
        // Content appears here only when a connection and an account are both present.
        // onConnectionRestored and onAccountLoaded check the same readiness from their side.
        if (isConnected() && getAccountVO() != null) {
            showContent();
        }
    }

    @Override
    protected void onConnectionRestored() {
        super.onConnectionRestored();
        // Readiness check from the connection side: the device must be usable and an account
        // loaded.
        if (isDeviceUsable() && getAccountVO() != null) {
            showContent();
        }
    }

    @Override
    public void onAccountLoaded(AccountVO accountVO) {
        super.onAccountLoaded(accountVO);
        // On the first call the account field is null, so equals returns false and the account is
        // stored and pushed to the helper. An equal account later is ignored.
        if (!accountVO.equals(this.account)) {
            this.account = accountVO;
            if (this.stateHelperFragment != null) {
                this.stateHelperFragment.setAccount(accountVO);
            }
        }
        if (isConnected() && isDeviceUsable()) {
            showContent();
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only results for request code 1, the code openAppDetails uses, with result code -1 are
        // read. They are handled the same way as an incoming intent.
        if (i2 == -1 && i == 1) {
            StoreApp storeApp = (StoreApp) intent.getParcelableExtra("com.solnenix.jalvazo.ui.store.EXTRA_STORE_APP");
            if (storeApp != null) {
                deliverStoreApp(storeApp);
            }
            StoreAppsListStateHelperFragment.AppsStateHelperData appsStateHelperData = (StoreAppsListStateHelperFragment.AppsStateHelperData) intent.getParcelableExtra("com.solnenix.jalvazo.ui.store.EXTRA_APP_STATE_HELPER_DATA");
            if (appsStateHelperData != null) {
                setAppsStateHelperData(appsStateHelperData);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The helper is added only on a fresh start. On recreation the fragment manager restores
        // the existing one, and adding again would create a second helper.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().add(new StoreAppsListStateHelperFragment(), "TAG_FRAGMENT_APP_STATE_HELPER").commit();
        }
        AccountStore.register(this);
        this.inputMethodManager = (InputMethodManager) getSystemService("input_method");
        setContentView(R.layout.activity_store);
        // The action bar must exist, because the search listeners and onOptionsItemSelected use it
        // without checks.
        this.actionBar = Preconditions.requireNonNull(getSupportActionBar());
        this.actionBar.setElevation(0.0f);
        this.actionBar.setDisplayOptions(15);
        this.contentAnimator = (ViewAnimator) findViewById(R.id.animator);
        if (bundle != null) {
            // Reads back what onSaveInstanceState stored under the same key, including which
            // animator child was shown.
            State state = (State) bundle.getParcelable("com.solnenix.jalvazo.ui.store.StoreLandingContainerActivity.EXTRA_STATE");
            if (state != null) {
                this.query = State.getQuery(state);
                this.searchExpanded = State.isSearchExpanded(state);
                this.extras = State.getExtrasOf(state);
                ViewUtils.setDisplayedChildIfChanged(this.contentAnimator, State.getDisplayedChild(state));
            }
        }
        // Runs on every creation, including recreation, so the launching intent's app and state
        // data are processed again.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.store, menu);
        MenuItem menuItemFindItem = menu.findItem(R.id.store_search);
        // With the idea fragment as content, the search item is hidden and searchView stays null,
        // so hideKeyboard does nothing.
        if (getContentFragmentClass() == StoreAppIdeaFragment.class) {
            menuItemFindItem.setVisible(false);
        } else {
            this.searchView = (SearchView) menuItemFindItem.getActionView();
            this.searchView.setOnSearchClickListener(this.searchClickListener);
            this.searchView.setOnCloseListener(this.searchCloseListener);
            this.searchView.setOnQueryTextListener(this.searchQueryListener);
            // Reopens a search restored from State. setQuery with false refills the text without
            // submitting it.
            if (this.searchExpanded) {
                this.actionBar.setDisplayShowTitleEnabled(false);
                menuItemFindItem.expandActionView();
                this.searchView.setIconified(false);
                if (!TextUtils.isEmpty(this.query)) {
                    this.searchView.setQuery(this.query, false);
                }
            }
        }
        return true;
    }

    // Flushes the apps that ended in an error state once the state dialog is closed.
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Only AppStateDialog dismissals count, and nothing happens without a helper, visible
        // states or an account.
        if ((dialogInterface instanceof AppStateDialog) && this.stateHelperFragment != null) {
            Map visibleStates = this.stateHelperFragment.getVisibleStates();
            if (!visibleStates.isEmpty()) {
                AccountVO accountVO = getAccountVO();
                if (accountVO != null) {
                    ArrayList arrayList = new ArrayList(visibleStates.size());
                    Iterator it = visibleStates.values().iterator();
                    while (it.hasNext()) {
                        DeviceAppState deviceAppState = (DeviceAppState) it.next();
                        // Example: states {a: "error", b: any other state} collect only "a". That
                        // package is flushed and then removed from the map that getVisibleStates
                        // returned.
                        if ("error".equals(deviceAppState.getState())) {
                            arrayList.add(deviceAppState.getPackageName());
                        }
                    }
                    if (!arrayList.isEmpty()) {
                        WidgetManagerService.sendAppsStatusFlush(this, accountVO, getLocalDeviceId(), arrayList);
                        for (int i = 0; i < arrayList.size(); i++) {
                            visibleStates.remove(arrayList.get(i));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onFragmentCreated(BaseFragment baseFragment) {
        super.onFragmentCreated(baseFragment);
        // Attaches the helper and gives it the current device and account. These may still be null
        // here; the later device and account callbacks push them again.
        if (baseFragment instanceof StoreAppsListStateHelperFragment) {
            this.stateHelperFragment = (StoreAppsListStateHelperFragment) baseFragment;
            this.stateHelperFragment.setDevice(getDevice());
            this.stateHelperFragment.setAccount(getAccountVO());
            // Replays data that arrived early. setAppsStateHelperData clears pendingStateData now
            // that the helper exists.
            if (this.pendingStateData != null) {
                setAppsStateHelperData(this.pendingStateData);
            }
        }
        if (baseFragment instanceof ArgsFragment) {
            // Registers each fragment only once: a match returns before any states are sent again.
            Iterator<WeakReference<Fragment>> it = this.fragments.iterator();
            while (it.hasNext()) {
                Fragment fragment = it.next().get();
                if (fragment == null) {
                    it.remove();
                } else if (fragment == baseFragment) {
                    return;
                }
            }
            this.fragments.add(new WeakReference(baseFragment));
            if (baseFragment instanceof TortaRixFragment) {
                ((TortaRixFragment) baseFragment).onStatesChanged(getDeviceAppStates());
            }
            if (baseFragment instanceof StoreAppsListFragment) {
                Map deviceAppStates = getDeviceAppStates();
                StoreAppsListFragment storeAppsListFragment = (StoreAppsListFragment) baseFragment;
                storeAppsListFragment.onStatesChanged(deviceAppStates);
                // Re-applies the current search, so a newly created list fragment receives the
                // same query.
                if (!TextUtils.isEmpty(this.query)) {
                    storeAppsListFragment.selectPackage(this.query);
                }
            }
        }
    }

    @Override
    protected void onFragmentDestroyed(BaseFragment baseFragment) {
        super.onFragmentDestroyed(baseFragment);
        if (baseFragment instanceof StoreAppsListStateHelperFragment) {
            this.stateHelperFragment = null;
        }
        // Clears and drops this fragment's reference. The walk stops at the match, so cleared
        // references after it stay until a later walk.
        if (baseFragment instanceof ArgsFragment) {
            Iterator<WeakReference<Fragment>> it = this.fragments.iterator();
            while (it.hasNext()) {
                WeakReference<Fragment> next = it.next();
                Fragment fragment = next.get();
                if (fragment == null) {
                    it.remove();
                } else if (fragment == baseFragment) {
                    next.clear();
                    it.remove();
                    return;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, such as buildArguments in the
        // details activity, see the new extras.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items with any other id take the default handling.
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Outside search, Up navigates to the parent and passes the local device id. Inside
        // search, Up only leaves search and collapses the field.
        if (getViewState() == null || getViewState() != ViewState.SEARCH) {
            Intent supportParentActivityIntent = getSupportParentActivityIntent();
            if (supportParentActivityIntent != null) {
                supportParentActivityIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", getLocalDeviceId());
            }
            supportNavigateUpTo(supportParentActivityIntent);
        } else {
            setViewState(ViewState.CONTENT);
            if (!this.searchView.isIconified()) {
                this.searchView.setIconified(true);
                this.searchExpanded = false;
                this.actionBar.setDisplayShowTitleEnabled(true);
            }
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the same four values that onCreate reads back under the same key.
        State state = new State();
        State.setQuery(state, this.query);
        State.setSearchExpanded(state, this.searchExpanded);
        State.setDisplayedChild(state, this.contentAnimator.getDisplayedChild());
        State.setExtras(state, this.extras);
        bundle.putParcelable("com.solnenix.jalvazo.ui.store.StoreLandingContainerActivity.EXTRA_STATE", state);
    }

    @Override
    protected boolean shouldHandleVolumeKeys() {
        return false;
    }
}
