/*
 * Builds the side drawer list: a header showing the signed-in account, one row per device, and
 * fixed menu rows, with taps routed to screens, a device connection helper or the support helper.
 * The account is loaded first through a cursor loader whose id comes from AppSettings; once
 * setAccount sees a new account it starts the device-list loader, whose cursor fills
 * NavigationAdapter. Content observers on the device tables and a local "account changed"
 * broadcast re-run these loads, so the list follows data changes while the fragment lives. The
 * selected row is tracked as a navigation id, restored from saved state, and reapplied whenever
 * the adapter is rebuilt or the fragment resumes.
 */
package com.solnenix.jalvazo.ui;

import app.util.BuildUtils;
import app.util.DrawableUtils;
import app.util.LoaderUtils;
import util.Logger;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.provider.ProviderContract.Accounts;
import app.provider.ProviderContract.AccountsDevices;
import app.provider.ProviderContract.Devices;

import settings.AppSettings;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.JalvaZoConnectionDialogHelper;
import com.solnenix.jalvazo.helpers.SupportHelper;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.device.get.GetJalvaZoActivity;
import com.solnenix.jalvazo.ui.help.UserGuideActivity;
import com.solnenix.jalvazo.ui.profile.profile.ProfileActivity;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Lifecycle order matters here: onAttach creates the broadcast manager and registers observers,
 * onCreate uses that manager and starts the account load, and onViewCreated builds the adapter
 * from whatever device cursor has already arrived.
 */
public final class NavigationDrawerFragment extends ListFragment {

    // UI views
    private TextView mNameView;
    private TextView mEmailView;
    /**
     * Shared by the header root and its menu button, so the branch taken depends only on the
     * clicked view's id; other ids are ignored.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.selector_account:
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                    break;
                case R.id.btn_drawer_menu:
                    // The popup is rebuilt on every tap and anchored to the button, with its item
                    // clicks handled by mAccountMenuClickListener.
                    final PopupMenu menu = new PopupMenu(view.getContext(), view,
                            Gravity.RIGHT);
                    menu.getMenuInflater().inflate(R.menu.empty, menu.getMenu());
                    menu.setOnMenuItemClickListener(mAccountMenuClickListener);
                    menu.show();
                    break;
            }
        }
    };

    /**
     * Returns true only for the sign-out item to mark the click as consumed; any other id is
     * logged and reported as unhandled by returning false.
     */
    private final PopupMenu.OnMenuItemClickListener mAccountMenuClickListener
            = new PopupMenu.OnMenuItemClickListener() {
        private final String TAG = "mOnAccountMenuClickListener";

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_sign_out:
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // Clearing the stored account id before restarting means the next account
                        // load cannot find the old account; makeRestartActivityTask starts
                        // WelcomeActivity as the root of a fresh task in place of the current one.
                        AppSettings.getInstance(activity).setAccountId(-1L);
                        final ComponentName componentName = new ComponentName(
                                activity,
                                WelcomeActivity.class
                        );
                        final Intent intent = Intent.makeRestartActivityTask(componentName);
                        activity.startActivity(intent);
                    }
                    return true;
                default:
                    Logger.w(TAG, "onMenuItemClick() unhandled menu item click"
                            + ", id=" + menuItem.getItemId()
                            + ", item=" + menuItem
                    );
                    break;
            }
            return false;
        }
    };

    // Content observers
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper through mHandler, so onChange arrives on the UI thread and can call
     * into the loader manager directly; mHandler is also cleared in onDestroy.
     */
    private final ContentObserver mContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            loadNavigationItems();
        }
    };

    // Broadcast receivers
    private final BroadcastReceiver mAccountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A local broadcast only reloads the account; the device list follows from setAccount
            // if the reloaded account differs.
            loadAccount();
        }
    };

    // Helpers
    private final SupportHelper mSupportHelper = new SupportHelper();

    // Member variables
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Null until the account loader delivers a row; loadNavigationItems and updateAccountViews
     * both do nothing while it is null.
     */
    private AccountVO mAccount;
    /**
     * Kept so a device list that finishes loading before the list view exists can still be used
     * when onViewCreated builds the adapter; cleared in onLoaderReset.
     */
    private Cursor mNavigationCursor;
    // Starts on the home screen id
    private long mNavigationId = -2L;

    /**
     * Inflated without a parent, so the header's own layout parameters are not applied against the
     * list; it wires both click targets and fills the text views immediately in case the account
     * loaded first.
     */
    private View createHeaderView(LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.item_navigation_header, null);
        view.setOnClickListener(mClickListener);
        mNameView = (TextView) view.findViewById(R.id.text_name);
        mEmailView = (TextView) view.findViewById(R.id.text_email);
        // The menu button gets the same listener as the header root, which tells them apart by
        // view id.
        view.findViewById(R.id.btn_drawer_menu).setOnClickListener(mClickListener);
        updateAccountViews();
        return view;
    }

    /**
     * Called from onCreate and from the account-changed receiver; the result arrives in
     * mLoaderCallbacks.onLoadFinished under R.id.loader_account.
     */
    private void loadAccount() {
        LoaderUtils.initLoader(getActivityLoaderManager(), R.id.loader_account, mLoaderCallbacks);
    }

    /**
     * Guarded on mAccount because the navigation loader is created with mAccount.id;
     * content-observer changes that arrive before an account exists are ignored, and setAccount
     * triggers the load later.
     */
    private void loadNavigationItems() {
        if (mAccount != null) {
            LoaderUtils.initLoader(getActivityLoaderManager(),
                    R.id.loader_navigation_list,
                    mLoaderCallbacks);
        }
    }

    /**
     * Needs both an account and the header views, so it is called from both sides: after the
     * header is inflated and after a new account is set, whichever happens last fills the text.
     */
    void updateAccountViews() {
        if (mAccount != null && mNameView != null && mEmailView != null) {
            mNameView.setText(mAccount.name);
            mEmailView.setText(mAccount.login);
        }
    }

    /**
     * An empty or missing account row finishes the hosting activity rather than leaving the drawer
     * with no account.
     */
    void onAccountLoadFailed() {
        Logger.w("NavigationDrawerFragment", "onAccountLoadFailed()");
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The equality check keeps an identical reload, such as after an account-changed broadcast
     * that changed nothing, from re-binding views and restarting the device load; account must not
     * be null because equals is called on it.
     */
    void setAccount(AccountVO account) {
        if (!account.equals(mAccount)) {
            mAccount = account;
            updateAccountViews();
            loadNavigationItems();
        }
    }

    /**
     * Only a changed id is pushed to the adapter; the field keeps the value even when no adapter
     * exists yet, and onViewCreated and onResume apply it later.
     */
    public void setNavigationId(long navigationId) {
        if (mNavigationId != navigationId) {
            mNavigationId = navigationId;
            updateSelectedItem(navigationId);
        }
    }

    /**
     * Uses the activity's loader manager, not the fragment's, and returns null once the fragment
     * is detached.
     */
    public LoaderManager getActivityLoaderManager() {
        final Activity activity = getActivity();
        return activity != null ? activity.getLoaderManager() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Both registrations pass true so changes to descendant URIs under the accounts-devices
        // and devices paths also trigger onChange.
        context.getContentResolver().registerContentObserver(AccountsDevices.ACCOUNTS_DEVICES_URI,
                true,
                mContentObserver);
        // Listen for devices changes
        context.getContentResolver().registerContentObserver(Devices.CONTENT_URI,
                true,
                mContentObserver);
        mSupportHelper.onAttach(context);

        // The host is told about the fragment only if it implements FragmentCallbacks; onDetach
        // sends the matching onFragmentHidden.
        if (context instanceof FragmentCallbacks) {
            final FragmentCallbacks fragmentCallbacks = (FragmentCallbacks) context;
            fragmentCallbacks.onFragmentShown(this);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Restores the selected row saved in onSaveInstanceState under the same key; without saved
        // state the field keeps its initial value of -2, the home row's id.
        if (savedState != null) {
            mNavigationId = savedState.getLong("EXTRA_THIS_SCREEN_NAVIGATION_ID");
        }

        // mLocalBroadcastManager was set in onAttach, which runs before onCreate; registering here
        // pairs with the unregister in onDestroy.
        mLocalBroadcastManager.registerReceiver(mAccountChangedReceiver,
                new IntentFilter("com.solnenix.jalvazo.ACTION_ACCOUNT_CHANGED")
        );
        mSupportHelper.onCreate(savedState);

        // Starting the account load in onCreate means it can finish before the view exists, which
        // is why mAccount and mNavigationCursor are checked again when the view is built.
        loadAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down what onCreate started: the receiver, both loaders, and any pending observer
        // callbacks queued on mHandler.
        mLocalBroadcastManager.unregisterReceiver(mAccountChangedReceiver);
        LoaderUtils.destroyLoaderIfExists(getActivityLoaderManager(), R.id.loader_account);
        LoaderUtils.destroyLoaderIfExists(getActivityLoaderManager(), R.id.loader_navigation_list);
        mHandler.removeCallbacksAndMessages(null);
        mSupportHelper.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        mSupportHelper.onDetach();

        final Activity activity = getActivity();
        if (activity instanceof FragmentCallbacks) {
            final FragmentCallbacks fragmentCallbacks = (FragmentCallbacks) activity;
            fragmentCallbacks.onFragmentHidden(this);
        }
    }

    /**
     * Reapplies the selection on every resume so the highlighted row matches mNavigationId after
     * returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSelectedItem(mNavigationId);
    }

    /**
     * The key must match the one read in onCreate for the selection to survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("EXTRA_THIS_SCREEN_NAVIGATION_ID", mNavigationId);
    }

    @Override
    public void onStart() {
        super.onStart();
        mSupportHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mSupportHelper.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The header is added before setListAdapter, which older platform versions require, and is
        // marked not selectable so taps reach only its own click listeners and never
        // onListItemClick.
        getListView().addHeaderView(createHeaderView(activity.getLayoutInflater()), null, false);
        // mNavigationCursor may still be null here; the adapter then shows only the fixed rows
        // until the device loader delivers and refreshItems runs.
        setListAdapter(new NavigationAdapter(activity, mNavigationCursor));
        updateSelectedItem(mNavigationId);

        // The version text is formatted from the app_version string resource with two fixed
        // arguments.
        final TextView versionView = (TextView) getView().findViewById(R.id.text_version);
        versionView.setText(getString(R.string.app_version, "2.10.4", 277));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        // The drawer closes on every tap, including a tap on the row that is already selected.
        activity.closeNavigationDrawer();
        // Fixed menu rows use negative ids (-2 home, -3 separator, -4 get JalvaZo, -5 user guide,
        // -6 help website, -7 support, -8 Smile), so any id not handled below falls through to the
        // device-row handling. A device row whose id matched one of these would be dispatched as
        // that menu entry instead.
        if (id == mNavigationId) {
            // Tapping the current screen's row does nothing beyond closing the drawer.
            return;
        } else if (id == -2L) { // home
            activity.navigateToHome();
            return;
        } else if (id == -8L) { // JalvaZo Smile
            openJalvaZoSmile(view);
            return;
        } else if (id == -4L) { // get JalvaZo
            startActivity(new Intent(activity, GetJalvaZoActivity.class));
            return;
        } else if (id == -5L) { // user guide
            startActivity(new Intent(activity, UserGuideActivity.class));
            return;
        } else if (id == -6L) { // help website
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/")));
            return;
        } else if (id == -7L) { // support
            mSupportHelper.showTopicPicker();
            return;
        }

        // getItemAtPosition counts the header, so position is used against the list view rather
        // than the adapter; only device rows reach this point, and their stored checked, subtitle
        // and detail values are handed to the connection helper with the row id.
        final NavigationAdapter.NavigationItem item
                = (NavigationAdapter.NavigationItem) listView.getItemAtPosition(position);
        if (item.type == NavigationAdapter.TYPE_ACCOUNT) {
            JalvaZoConnectionDialogHelper.getInstance().connect(activity,
                    id,
                    item.checked,
                    BuildUtils.requireNonNull(item.title.toString()),
                    item.subtitle,
                    item.detail
            );
        }
    }

    /**
     * Does nothing until onViewCreated has set the adapter; callers rely on onViewCreated and
     * onResume to reapply the selection later.
     */
    private void updateSelectedItem(long selectedId) {
        final NavigationAdapter adapter = (NavigationAdapter) getListAdapter();
        if (adapter == null) {
            return;
        }
        adapter.setSelectedId(selectedId);
    }

    /**
     * getContext must be non-null here; requireNonNull fails fast with an exception if the
     * fragment has already detached.
     */
    private void openJalvaZoSmile(View view) {
        Context context = getContext();
        Objects.requireNonNull(context);
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage("com.solnenix.lametricsmile");
        // The badge is marked dismissed before either launch path, so the next refreshItems builds
        // the Smile row as a plain menu row.
        AppSettings.getInstance(getContext()).setSmileBadgeDismissed(true);
        // A null launch intent means the package is not installed, and the info screen is opened
        // instead.
        if (intent != null) {
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), JalvaZoSmileInfoActivity.class));

            // The current row keeps its badge view type until the list is rebuilt, so the
            // indicator is hidden directly on the tapped row to reflect the dismissal at once.
            final View indicatorView = view.findViewById(R.id.text_new_indicator);
            if (indicatorView != null) {
                indicatorView.setVisibility(View.GONE);
            }
        }
    }

    private final LoaderManager.LoaderCallbacks mLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Returns null when detached; any id other than the two loaders raises
        // IllegalArgumentException.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }

            switch (id) {
                case R.id.loader_account:
                    return new CursorLoader(activity,
                            Accounts.buildUriFromId(AppSettings.getInstance(activity)
                                    .getAccountId()
                            ),
                            AccountVO.AccountColumns.PROJECTION,
                            null,
                            null,
                            null
                    );
                // Reads mAccount.id without a null check; loadNavigationItems only starts this
                // loader after an account is set.
                case R.id.loader_navigation_list:
                    return new DeviceListLoader(activity, mAccount.id);
            }
            throw new IllegalArgumentException("Unhandled loader id: " + id);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case R.id.loader_account:
                    // moveToFirst must succeed before AccountVO reads the row; null, zero rows or
                    // a failed move all end in onAccountLoadFailed.
                    if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                        onAccountLoadFailed();
                    } else {
                        final AccountVO account = new AccountVO(cursor);
                        setAccount(account);
                    }
                    break;
                case R.id.loader_navigation_list:
                    // The same cursor feeds the support topics and the adapter; the adapter copies
                    // its rows, but the field is kept for an adapter created later in
                    // onViewCreated.
                    mNavigationCursor = cursor;
                    mSupportHelper.setTopicsFromCursor(cursor);
                    // The adapter is null if the view has not been created yet; the cursor stored
                    // above covers that case.
                    final NavigationAdapter adapter = (NavigationAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.refreshItems(cursor);
                        updateSelectedItem(mNavigationId);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            switch (loader.getId()) {
                case R.id.loader_navigation_list:
                    // Dropping the reference keeps a later onViewCreated from reading a cursor the
                    // loader has released.
                    mNavigationCursor = null;
                    break;
            }
        }
    };

    /**
     * Flattens fixed menu rows and device rows into mItems and picks a row layout by item type;
     * the selected row is the one whose id equals selectedId.
     */
    private static class NavigationAdapter extends BaseAdapter {

        /**
         * These values are returned by getItemViewType, so they must stay within 0 to
         * getViewTypeCount() - 1 for the list view to recycle rows.
         */
        private static final int TYPE_MENU = 0;
        private static final int TYPE_ACCOUNT = 1;
        private static final int TYPE_SECTION = 2;
        private static final int TYPE_SEPARATOR = 3;
        private static final int TYPE_BADGE_MENU = 4;

        /**
         * Rebuilt entirely by refreshItems; all getters read from it, so its positions match the
         * adapter positions the list view uses.
         */
        private final List<NavigationItem> mItems = new ArrayList<>();

        private final LayoutInflater inflater;
        private final Resources resources;
        private final Resources.Theme theme;
        private final Context context;

        private final Drawable selectedIcon;
        private final Drawable unselectedIcon;
        private final int normalColor;
        private final int selectedColor;
        /**
         * Starts at 0 until the fragment calls setSelectedId, so no fixed row is highlighted
         * before then.
         */
        private long selectedId;

        NavigationAdapter(Context context, Cursor cursor) {
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
            theme = context.getTheme();

            // Both device-state icons are loaded once and shared by every device row;
            // requireNonNull fails at construction if a drawable is missing.
            selectedIcon = BuildUtils.requireNonNull(ResourcesCompat.getDrawable(resources,
                    R.drawable.ic_checked,
                    context.getTheme()
            ));
            unselectedIcon = BuildUtils.requireNonNull(ResourcesCompat.getDrawable(resources,
                    R.drawable.ic_unchecked,
                    context.getTheme()
            ));

            // Selected rows use the accent color and others the black text color, chosen in
            // bindItem.
            normalColor = ResourcesCompat.getColor(resources,
                    R.color.text_black,
                    theme
            );
            selectedColor = ResourcesCompat.getColor(resources,
                    R.color.text_accent,
                    theme
            );

            this.context = context;
            // Called last so resources, icons and colors used by the item factories are already
            // set.
            refreshItems(cursor);
        }

        /**
         * Relies on the cursor's column order: 0 id, 1 title, 2 a flag where any nonzero value
         * means checked, 3 subtitle, 4 detail.
         */
        private NavigationItem createItem(Cursor cursor) {
            // The checked flag picks both the icon and the stored checked value that
            // onListItemClick later passes to the connection helper.
            final boolean checked = cursor.getInt(2) != 0;
            return new NavigationItem(
                    cursor.getLong(0),
                    TYPE_ACCOUNT,
                    cursor.getString(1),
                    checked ? selectedIcon : unselectedIcon,
                    checked,
                    cursor.getString(3),
                    cursor.getString(4)
            );
        }

        /**
         * Uses id -2, the same value the fragment starts with in mNavigationId, so this row is the
         * default selection.
         */
        private static NavigationItem createHeaderItem(Resources resources, Resources.Theme theme) {
            return new NavigationItem(
                    -2L,
                    TYPE_MENU,
                    resources.getText(R.string.screen_home),
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_nav_home, theme)
            );
        }

        /**
         * Every separator shares id -3 and an empty title; separators are disabled through
         * isEnabled.
         */
        private static NavigationItem createSeparatorItem(Resources resources) {
            return new NavigationItem(-3L,
                    TYPE_SEPARATOR,
                    "",
                    null
            );
        }

        private static NavigationItem createGetJalvaZoItem(Resources resources,
                Resources.Theme theme) {

            return new NavigationItem(-4L,
                    TYPE_MENU,
                    resources.getText(R.string.screen_get_jalvazo),
                    DrawableUtils.getTintedDrawable(resources,
                            R.drawable.ic_nav_add_device,
                            theme
                    )
            );
        }

        private static NavigationItem createUserGuideItem(Resources resources,
                Resources.Theme theme) {

            return new NavigationItem(-5L,
                    TYPE_MENU,
                    resources.getText(R.string.screen_user_guide),
                    DrawableUtils.getTintedDrawable(resources,
                            R.drawable.ic_nav_user_guide,
                            theme
                    )
            );
        }

        private static NavigationItem createHelpWebsiteItem(Resources resources,
                Resources.Theme theme) {
            return new NavigationItem(-6L,
                    TYPE_MENU,
                    resources.getText(R.string.screen_help_and_tutorials),
                    DrawableUtils.getTintedDrawable(resources,
                            R.drawable.ic_nav_help,
                            theme
                    )
            );
        }

        private static NavigationItem createSupportItem(Resources resources, Resources.Theme theme) {
            return new NavigationItem(-7L,
                    TYPE_MENU,
                    resources.getText(R.string.screen_support),
                    DrawableUtils.getTintedDrawable(resources,
                            R.drawable.ic_nav_support,
                            theme
                    )
            );
        }

        /**
         * Instance method because the badge decision reads AppSettings through the adapter's
         * context; the type is fixed at build time, so a change in the dismissed flag shows only
         * after the next refresh.
         */
        private NavigationItem createJalvaZoSmileItem(Resources resources, Resources.Theme theme) {
            int type = shouldShowSmileBadge() ? TYPE_BADGE_MENU : TYPE_MENU;
            return new NavigationItem(-8L,
                    type,
                    resources.getText(R.string.screen_jalvazo_smile),
                    DrawableUtils.getTintedDrawable(resources,
                            R.drawable.ic_jalvazo_smile_nav,
                            theme
                    )
            );
        }

        /**
         * Returning false makes the list view consult isEnabled per row, which is how separators
         * become unclickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public NavigationItem getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Device rows return their database id; fixed rows return their negative ids, which
         * onListItemClick uses to dispatch.
         */
        @Override
        public long getItemId(int position) {
            return mItems.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).type;
        }

        /**
         * An item type outside the five known values raises IllegalArgumentException rather than
         * returning no view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_MENU:
                    return getMenuView(position, convertView, parent);
                case TYPE_ACCOUNT:
                    return getAccountView(position, convertView, parent);
                case TYPE_SEPARATOR:
                    return getSeparatorView(position, convertView, parent);
                case TYPE_SECTION:
                    return getSectionView(position, convertView, parent);
                case TYPE_BADGE_MENU:
                    return getBadgeMenuView(position, convertView, parent);
            }
            throw new IllegalArgumentException("Unknown view item type");
        }

        /**
         * Must cover every type constant, 0 through 4, or recycled views could be handed to the
         * wrong row builder.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Ids are not stable because all separators share -3 and device ids come from reloadable
         * data.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return mItems.isEmpty();
        }

        /**
         * Only separators are disabled; device, menu and badge rows all accept clicks.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_SEPARATOR;
        }

        /**
         * A recycled view is reused only for the same view type, so the cast to FontTextView
         * matches the account row layout.
         */
        private View getAccountView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_navigation_account, parent, false);
            }

            final FontTextView view = (FontTextView) convertView;
            final NavigationItem item = mItems.get(position);
            bindItem(item, view);
            return convertView;
        }

        /**
         * The badge layout wraps the text in a container, so the text view is looked up by id
         * rather than cast directly; the container also holds the new-indicator view hidden in
         * openJalvaZoSmile.
         */
        private View getBadgeMenuView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_navigation_menu_badge, parent, false);
            }

            final FontTextView view = (FontTextView) convertView.findViewById(R.id.text_menu);
            final NavigationItem item = mItems.get(position);
            bindItem(item, view);
            return convertView;
        }

        /**
         * Binds title and left icon directly, without the selection styling that bindItem applies.
         */
        private View getSectionView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_navigation_section, parent, false);
            }
            final TextView view = (TextView) convertView;
            final NavigationItem item = mItems.get(position);
            view.setText(item.title);
            view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            return convertView;
        }

        /**
         * Separators carry no data, so a recycled view is returned unchanged.
         */
        private View getSeparatorView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_navigation_separator, parent, false);
            }
            return convertView;
        }

        private View getMenuView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_navigation_menu, parent, false);
            }

            final FontTextView view = (FontTextView) convertView;
            final NavigationItem item = mItems.get(position);
            bindItem(item, view);
            return convertView;
        }

        /**
         * Selection is decided by id match, so a device whose id equalled a fixed row's id would
         * also be styled as selected.
         */
        private void bindItem(NavigationItem item, FontTextView view) {
            // The selected row gets the medium font resource, the text accent color and the
            // activated state; all other rows get regular, black and not activated.
            view.setTypeface(item.id == selectedId
                    ? R.string.roboto_medium
                    : R.string.roboto_regular
            );
            view.setTextColor(item.id == selectedId ? selectedColor : normalColor);
            view.setActivated(item.id == selectedId);
            view.setText(item.title);
            view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        }

        /**
         * The badge shows until the dismissed flag is set in AppSettings, which openJalvaZoSmile
         * does on first tap.
         */
        private boolean shouldShowSmileBadge() {
            return !AppSettings.getInstance(context).isSmileBadgeDismissed();
        }

        /**
         * Redraws only when the id changes, so repeated calls with the same id cost nothing.
         */
        public void setSelectedId(long selectedId) {
            if (this.selectedId != selectedId) {
                this.selectedId = selectedId;
                notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds the whole list from scratch, so row order is fixed: home, one row per device,
         * separator, Smile, get JalvaZo, separator, user guide, help, support, separator. For
         * example, two devices give 11 rows. All device data is copied into NavigationItems here,
         * so the adapter keeps no reference to the cursor afterwards.
         */
        private void refreshItems(Cursor cursor) {
            // The home row is added first so it always sits at adapter position 0, directly under
            // the list header.
            mItems.clear();
            mItems.add(createHeaderItem(resources, theme));

            // A null cursor yields only the fixed rows; an empty cursor also adds none, since
            // isAfterLast is already true after the failed moveToFirst.
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    mItems.add(createItem(cursor));
                    cursor.moveToNext();
                }
            }

            // The fixed rows after the devices are appended in this order every time, so the menu
            // layout does not depend on how many devices were loaded.
            mItems.add(createSeparatorItem(resources));
            mItems.add(createJalvaZoSmileItem(resources, theme));
            mItems.add(createGetJalvaZoItem(resources, theme));
            mItems.add(createSeparatorItem(resources));
            mItems.add(createUserGuideItem(resources, theme));
            mItems.add(createHelpWebsiteItem(resources, theme));
            mItems.add(createSupportItem(resources, theme));
            mItems.add(createSeparatorItem(resources));

            // A single notify after the rebuild makes the list redraw once with the complete set
            // of rows.
            notifyDataSetChanged();
        }

        /**
         * Immutable row data; only device rows fill checked, subtitle and detail, which
         * onListItemClick passes to the connection helper.
         */
        private static class NavigationItem {

            public final long id;
            public final int type;
            public final CharSequence title;
            public final Drawable icon;
            public final boolean checked;
            public final String subtitle;
            public final String detail;

            /**
             * Used for fixed rows: checked defaults to false and subtitle and detail to null.
             */
            NavigationItem(long id, int type, CharSequence title, Drawable icon) {
                this(id, type, title, icon, false, null, null);
            }

            NavigationItem(long id,
                    int type,
                    CharSequence title,
                    Drawable icon,
                    boolean checked,
                    String subtitle,
                    String detail) {

                this.id = id;
                this.type = type;
                this.title = title;
                this.icon = icon;
                this.checked = checked;
                this.subtitle = subtitle;
                this.detail = detail;
            }

        }

    }

}
