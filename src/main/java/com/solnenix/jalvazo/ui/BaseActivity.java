/*
 * Base for the app's activities: it applies the configured locale before creation, reports screen
 * views to the analytics tracker on start and stop, and routes back and up presses through the
 * navigation drawer, child fragment back stacks and BaseFragment handlers. Lifecycle callbacks
 * flip a flag that says whether fragment transactions may run now; transactions passed to commit
 * are posted to one static main-thread Handler, and CommitRunnable checks that flag again when it
 * runs. An optional parent class from the intent extra overrides the up target.
 */
package com.solnenix.jalvazo.ui;

import app.util.FragmentNavigator;
import app.util.LocaleUtils;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.content.BaseLifecycleActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import locale.LocaleProvider;

import java.util.List;
import java.util.Locale;

/**
 * Base class that all activities require
 */
public abstract class BaseActivity extends BaseLifecycleActivity {
    /**
     * Target of navigateToHome and getHomeActivityIntent; navigateToHome does nothing when this
     * activity is already of this exact class.
     */
    private static final Class<? extends Activity> HOME_ACTIVITY_CLASS = DeviceListActivity.class;

    /**
     * Guards the lazy creation of the static handler in getHandler.
     */
    private static final Object HANDLER_LOCK = new Object();
    /**
     * Shared by every BaseActivity instance and bound to the main looper, so deferred commits
     * always run on the UI thread.
     */
    private static Handler handler;

    /**
     * Set only from the intent extra in handleIntent; when non-null it wins over the manifest
     * parent in getSupportParentActivityIntent.
     */
    private Class<? extends Activity> mParentClass;
    /**
     * True after onCreate, onStart and onResume, false after onSaveInstanceState and onStop; read
     * by showSupportFragment, CommitRunnable and MessageDialogFragment to drop transactions that
     * would hit saved state.
     */
    private boolean mAreFragmentTransactionsAllowed;
    private boolean mStarted;
    private boolean mDestroyed;

    /**
     * Offers the press to support fragments in list order; the first BaseFragment whose
     * consumeBackPress returns true ends the search. Other fragment types are skipped, and a null
     * or empty list gives false.
     */
    private boolean consumeBackFromFragments() {
        final androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        final List<Fragment> list = fm.getFragments();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                final Fragment fragment = list.get(i);
                if (fragment instanceof BaseFragment) {
                    if (((BaseFragment) fragment).consumeBackPress()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Updates the default locale and the base context's resources only when the provider's locale
     * differs from the current configuration, so repeated calls with no change do nothing.
     */
    private void applyLocale() {
        final Configuration conf = getResources().getConfiguration();
        final Locale locale = LocaleProvider.getLocale();
        if (!locale.equals(conf.locale)) {
            Locale.setDefault(locale);
            LocaleUtils.setLocale(conf, locale);
            getBaseContext().getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }
    }

    /**
     * Double-checked lazy init: the first caller creates the handler and later callers reuse it.
     */
    private Handler getHandler() {
        if (handler == null) {
            synchronized (HANDLER_LOCK) {
                if (handler == null) {
                    handler = new Handler(getMainLooper());
                }
            }
        }
        return handler;
    }

    /**
     * Clears the tracker's screen name and sends a screen-view hit; called from onStop after the
     * activity is no longer visible.
     */
    private void sendEmptyScreenView() {
        final App app = (App) getApplication();
        final Tracker t = app.getTracker();
        t.setScreenName(null);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * An intent without the extra leaves mParentClass unchanged. The cast is unchecked at runtime,
     * so isAssignableFrom is what rejects a non-Activity class with IllegalArgumentException.
     */
    private void handleIntent(Intent intent) {
        //noinspection unchecked
        final Class<? extends Activity> parentClass =
                (Class<? extends Activity>) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS");
        if (parentClass != null) {
            // only Activity classes are accepted as parent
            if (!Activity.class.isAssignableFrom(parentClass)) {
                throw new IllegalArgumentException("EXTRA_PARENT_CLASS is not Activity class");
            }
            mParentClass = parentClass;
        }
    }

    /**
     * Hook called from BaseFragment.onCreate for fragments hosted here; empty by default.
     */
    protected void onFragmentCreated(BaseFragment fragment) {
    }

    /**
     * Hook called from BaseFragment.onDestroy; empty by default.
     */
    protected void onFragmentDestroyed(BaseFragment fragment) {
    }

    /**
     * First step of onBackPressed; an override that closes an open drawer returns true to stop the
     * press there.
     */
    public boolean closeNavigationDrawer() {
        return false;
    }

    public final boolean areFragmentTransactionsAllowed() {
        return mAreFragmentTransactionsAllowed;
    }

    /**
     * Removes whatever framework fragment sits in R.id.fragment_container; the removal is deferred
     * through commit, so it only happens if transactions are still allowed when the handler runs
     * it.
     */
    protected final void removeFragment(@Nullable FragmentManager fm) {
        if (fm != null) {
            final android.app.Fragment fragment = fm.findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                final FragmentTransaction ft = fm.beginTransaction().remove(fragment);
                commit(ft);
            }
        }
    }

    /**
     * Same as the four-argument form with canStateLoss true.
     */
    protected void showFragment(@IdRes int resId,
                                @NonNull Class<? extends android.app.Fragment> clazz,
                                @Nullable Bundle args) {
        showFragment(resId, clazz, args, true);
    }

    /**
     * Clears any support fragment in the same container first, then works on the framework
     * manager. With a fragment of the same class already there, a BasePreferenceFragment gets
     * updateArguments and nothing is committed, while any other type throws. A different class is
     * replaced and an empty container gets an add. Unlike commit, these transactions are committed
     * right away rather than posted.
     */
    protected void showFragment(@IdRes int resId,
                                @NonNull Class<? extends android.app.Fragment> clazz,
                                @Nullable Bundle args,
                                boolean canStateLoss) {
        removeFragment(resId, getSupportFragmentManager());
        final FragmentManager fm = getFragmentManager();
        final android.app.Fragment existingFragment = fm.findFragmentById(resId);
        final FragmentTransaction ft = fm.beginTransaction();
        if (existingFragment != null) {
            if (existingFragment.getClass().equals(clazz)) {
                if (existingFragment instanceof BasePreferenceFragment) {
                    ((BasePreferenceFragment) existingFragment).updateArguments(args);
                } else {
                    throw new IllegalArgumentException("Fragment must be instance " +
                            "of BaseFragment or BasePreferenceFragment");
                }
                return;
            } else {
                final android.app.Fragment newFragment = android.app.Fragment.instantiate(this,
                        clazz.getName(),
                        args);
                ft.replace(resId, newFragment);
                if (canStateLoss) {
                    ft.commitAllowingStateLoss();
                } else {
                    ft.commit();
                }
            }
        } else {
            final android.app.Fragment newFragment = android.app.Fragment.instantiate(this,
                    clazz.getName(),
                    args);
            ft.add(resId, newFragment);
            if (canStateLoss) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        }
    }

    /**
     * Support-library version of removeFragment, keyed by container id and committed through the
     * deferred commit.
     */
    protected final void removeFragment(@IdRes int resId, @Nullable androidx.fragment.app.FragmentManager fm) {
        if (fm != null) {
            final Fragment fragment = fm.findFragmentById(resId);
            if (fragment != null) {
                final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction().remove(fragment);
                commit(ft);
            }
        }
    }

    /**
     * The request is dropped silently while transactions are disallowed, for example after
     * onSaveInstanceState.
     */
    protected void showSupportFragment(FragmentNavigator.FragmentSpec spec) {
        if (areFragmentTransactionsAllowed()) {
            FragmentNavigator.switchFragment(this, getSupportFragmentManager(), spec);
        }
    }

    /**
     * Posts the transaction instead of committing it; CommitRunnable commits it later only if
     * transactions are still allowed then, otherwise it is discarded.
     */
    protected final void commit(@Nullable FragmentTransaction ft) {
        if (ft != null) {
            getHandler().post(new CommitRunnable(this, ft));
        }
    }

    protected final void commit(@Nullable androidx.fragment.app.FragmentTransaction ft) {
        if (ft != null) {
            getHandler().post(new CommitRunnable(this, ft));
        }
    }

    /**
     * mStarted is only set in onStart, so this also needs isFinishing to be false.
     */
    protected final boolean isStarted() {
        return mStarted && !isFinishing();
    }

    /**
     * Starts the home activity (DeviceListActivity) in a restarted task,
     * unless this activity already is the home activity.
     */
    public void navigateToHome() {
        if (!HOME_ACTIVITY_CLASS.equals(getClass())) {
            startActivity(getHomeActivityIntent());
        }
    }

    /**
     * makeRestartActivityTask makes the home activity the root of a fresh task; CLEAR_TOP is added
     * on top of that.
     */
    public Intent getHomeActivityIntent() {
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(this, HOME_ACTIVITY_CLASS));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Handle events from action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) goes to fragments first and otherwise navigates up; it returns
        // true either way so the superclass never sees it.
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (consumeBackFromFragments()) {
                    return true;
                }

                supportNavigateUp();
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent can replace the parent class; without the extra the earlier value stays.
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so resources loaded during creation already use the chosen
        // locale.
        applyLocale();
        super.onCreate(savedInstanceState);
        mDestroyed = false;
        mAreFragmentTransactionsAllowed = true;
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        mAreFragmentTransactionsAllowed = true;
        // Each subclass supplies its screen name through getGAScreenName.
        reportScreenOpened(getGAScreenName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The framework has saved fragment state at this point; clearing the flag makes later
        // posted commits drop instead of committing into saved state.
        mAreFragmentTransactionsAllowed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAreFragmentTransactionsAllowed = false;
        sendEmptyScreenView();
    }

    protected final void reportScreenOpened(String name) {
        final App app = (App) getApplication();
        final Tracker tracker = app.getTracker();
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAreFragmentTransactionsAllowed = true;
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Short-circuits in order: drawer, then one pop from a child back stack, then fragment
        // handlers; the default back behaviour runs only when all three decline.
        if (closeNavigationDrawer() ||
                tryPoppingChildFragmentManagerBackStack() ||
                consumeBackFromFragments()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void supportNavigateUpTo(Intent upIntent) {
        if (upIntent != null) {
            startActivity(upIntent);
        }
        finish();
    }

    public void supportNavigateUp() {
        supportNavigateUpTo(getSupportParentActivityIntent());
    }

    /**
     * Pops one entry from the first fragment, in list order, whose child manager has a back stack.
     * popBackStack is asynchronous, so the pop happens after this returns true.
     */
    public final boolean tryPoppingChildFragmentManagerBackStack() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null && !fragments.isEmpty()) {
            for (int i = 0, size = fragments.size(); i < size; ++i) {
                final Fragment fragment = fragments.get(i);
                if (fragment != null) {
                    final androidx.fragment.app.FragmentManager fm = fragment.getChildFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * An explicit parent class from the intent beats the superclass's lookup. CLEAR_TOP is added
     * so an existing parent instance is brought forward rather than stacked again.
     */
    @Nullable
    @Override
    public Intent getSupportParentActivityIntent() {
        final Intent parent;
        if (mParentClass != null) {
            parent = new Intent(this, mParentClass);
        } else {
            parent = super.getSupportParentActivityIntent();
        }

        if (parent != null) {
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return parent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    /**
     * Set after super.onDestroy and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    protected final boolean isDestroyedCompat() {
        return mDestroyed;
    }

    public final Tracker getGATracker() {
        return ((App) getApplication()).getTracker();
    }

    public boolean shouldSSDPListen() {
        return true;
    }

    public abstract String getGAScreenName();

    /**
     * Holds exactly one of the two transaction kinds, depending on the constructor. It reads the
     * activity's flag when it runs, not when it is posted, and uses commitAllowingStateLoss only
     * after that check passes.
     */
    private final static class CommitRunnable implements Runnable {
        private final BaseActivity activity;
        @Nullable
        private final FragmentTransaction transaction;

        @Nullable
        private final androidx.fragment.app.FragmentTransaction supportTransaction;

        CommitRunnable(BaseActivity activity, FragmentTransaction transaction) {
            this.activity = activity;
            this.transaction = transaction;
            this.supportTransaction = null;
        }

        CommitRunnable(BaseActivity activity, androidx.fragment.app.FragmentTransaction transaction) {
            this.activity = activity;
            this.transaction = null;
            this.supportTransaction = transaction;
        }

        @Override
        public void run() {
            if (activity.areFragmentTransactionsAllowed()) {
                if (transaction != null) {
                    transaction.commitAllowingStateLoss();
                }

                if (supportTransaction != null) {
                    supportTransaction.commitAllowingStateLoss();
                }
            }
        }
    }
}
