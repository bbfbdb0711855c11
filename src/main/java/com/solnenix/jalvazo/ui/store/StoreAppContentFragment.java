/*
 * Shows the detail screen for one store app: icon, title, vendor, version, description, contact
 * links, a screenshot carousel, the like count and an install or update button. The listing comes
 * from the arguments, or StoreAppLoadTask fetches it using the package of a device app passed
 * instead. DeviceAppLoadTask fetches the copy installed on the selected device so the two versions
 * can be compared. Install state updates from the list state helper drive the button and the
 * progress indicator. On back or up navigation, changed likes, downloads and device app go back in
 * the result intent. onCreate reads the arguments, onViewCreated binds the views, and onStart
 * starts the carousel and loads the content.
 */
package com.solnenix.jalvazo.ui.store;

import app.util.BrowserHelper;
import app.util.BuildUtils;
import app.util.FragmentNavigator;
import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import account.AccountStore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.landing.ui.StoreFeaturedFragment;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.services.StoreService;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.widget.DurationViewPager;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.StoreLikeButton;
import com.solnenix.jalvazo.ui.widget.StyledDeviceAppStateButton;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Application details fragment.
 */
public class StoreAppContentFragment extends ArgsFragment implements
        View.OnClickListener,
        StoreAppsListStateHelperFragment.StateListener,
        StoreAppDetailsActivity.DetailsCallback {

    /**
     * Obtained in onCreate to register likeReceiver; onDestroy unregisters the receiver through
     * this same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Built with the fragment, so its filter already holds the action when onCreate registers it.
     */
    private final LikeFinishedReceiver likeReceiver = new LikeFinishedReceiver();

    /**
     * Created in onViewCreated and bound to screenshotsPager; started in onStart, stopped in
     * onStop, and restarted by showStoreApp when new screenshots are bound.
     */
    private AutoScrollHandler autoScroller;

    private View reportView;

    private View developerWebsiteView;

    private final ToastHelper toastHelper = ToastHelper.getInstance();

    private TextView developerView;

    private TextView descriptionView;

    /**
     * Child 0 is shown while a retry load runs, child 1 shows errorView with retryView, and child
     * 2 shows the loaded content.
     */
    private ViewAnimator contentAnimator;

    private TextView errorView;

    private View retryView;

    private OverlayPixelatedDraweeView iconView;

    private TextView titleView;

    private TextView vendorView;

    private TextView versionView;

    private View privacyPolicyView;

    private StoreLikeButton likeButton;

    private TextView likesView;

    private DurationViewPager screenshotsPager;

    private ScreenshotsPagerAdapter screenshotsAdapter;

    private TextView sharedUsersView;

    private View feedbackView;

    /**
     * Comes from EXTRA_STORE_APP in the arguments or from StoreAppLoadTask. It is changed in
     * place: the download click raises its downloads, and a failed like broadcast calls
     * performUnlike on its likes.
     */
    private StoreApp storeApp;
    /**
     * The installed copy on the selected device, from EXTRA_DEVICE_APP or from DeviceAppLoadTask;
     * null while unknown.
     */
    private DeviceApp deviceApp;
    /**
     * Set only when a non-null deviceApp is replaced by a different one, so the back result
     * carries the device app only after it really changed.
     */
    private boolean deviceAppChanged;

    /**
     * The last app bound by showStoreApp. While it is null, onStatesChanged ignores updates and
     * setDeviceApp skips the version refresh.
     */
    private StoreApp shownApp;

    private View supportView;

    private View progressView;

    private StyledDeviceAppStateButton stateButton;

    /**
     * Set after an install request; the next state update is ignored
     * if it carries no state for this app.
     */
    private boolean skipNextState;

    /**
     * Kept so cancelAppLoad can stop an unfinished load before a new one starts.
     */
    private StoreAppLoadTask appLoadTask;

    /**
     * Kept so restartDeviceAppLoad can compare its account, device and package with a new request.
     */
    private DeviceAppLoadTask deviceAppLoadTask;
    private TextView emailView;
    private View unknownView;

    /**
     * liked and downloads are a snapshot taken in showStoreApp; hasUnsavedChanges compares them
     * with the current storeApp.
     */
    private boolean liked;
    private int downloads;

    /**
     * Builds arguments from the current account and device; requireNonNull fails if either is
     * missing. It adds the app, then puts StoreFeaturedFragment into fragmentContainer on the back
     * stack. Each showStoreApp call ends up here.
     */
    private void openFeaturedCategories(StoreApp app) {
        final Bundle bundle = ArgsFragment.createArguments(
                BuildUtils.requireNonNull(getAccount()),
                BuildUtils.requireNonNull(getDevice()));
        bundle.putParcelable("StoreFeaturedCategoriesFragment.EXTRA_APP", app);

        final FragmentNavigator.FragmentSpec spec = new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                .setTag(StoreAppContentFragment.class.getCanonicalName())
                .setFragmentClass(StoreFeaturedFragment.class)
                .setContainerId(R.id.fragmentContainer)
                .setAddToBackStack(true)
                .setArgs(bundle)
                .build();

        FragmentNavigator.switchFragment(getBaseActivity(), getBaseActivity().getSupportFragmentManager(), spec);
    }

    /**
     * likesView is not required in onViewCreated, so it is null-checked. A missing like object
     * counts as 0, which selects the zero quantity of the likes plural.
     */
    private void updateLikesCount(StoreApp app) {
        if (likesView != null) {
            final StoreApp.Like like = app.getLikes();
            final int total = like != null ? like.getTotal() : 0;
            likesView.setText(getResources().getQuantityString(R.plurals.likes, total, total));
        }
    }

    /**
     * A store app already read from the arguments is shown directly. Otherwise a device app must
     * be present, or this throws. The title is set from the device app at once, but the listing is
     * fetched only when an account is known; onAccountChanged starts the fetch later if it is not.
     */
    private void loadFromArguments(Bundle args) {
        if (storeApp != null) {
            showStoreApp(storeApp);
        } else {
            final DeviceApp deviceApp
                    = args.getParcelable("com.solnenix.jalvazo.ui.store.EXTRA_DEVICE_APP");
            if (deviceApp == null) {
                throw new IllegalArgumentException(
                        "Both EXTRA_STORE_APP and EXTRA_DEVICE_APP are null");
            }

            this.deviceApp = deviceApp;
            getBaseActivity().setTitle(deviceApp.getTitle());

            if (getAccount() != null) {
                // Cancelling first keeps a single store load running, so an older result can't
                // overwrite a newer one.
                cancelAppLoad();
                startAppLoad(deviceApp, getAccount());
            }
        }
    }

    private StoreAppDetailsActivity getDetailsActivity() {
        return (StoreAppDetailsActivity) getBaseActivity();
    }

    /**
     * A queued state reads as updating when an installed copy is known, and as installing
     * otherwise. Any other state gives null, and onStatesChanged then keeps the button's current
     * text.
     */
    private CharSequence getStateText(DeviceAppState state) {
        if (state == null) {
            return null;
        }
        switch (state.getState()) {
            case "installing":
                return getText(R.string.installing);
            case "queued":
                return getText(deviceApp != null ? R.string.updating : R.string.installing);
            case "updating":
                return getText(R.string.updating);
            default:
                return null;
        }
    }

    /**
     * True for the same three states that getStateText names; onStatesChanged shows the progress
     * view and hides the like button while this holds.
     */
    private boolean isInProgress(DeviceAppState state) {
        if (state == null) {
            return false;
        }
        switch (state.getState()) {
            case "installing":
            case "queued":
            case "updating":
                return true;
            default:
                return false;
        }
    }

    /**
     * Example: the snapshot holds 10 downloads and a download click raises storeApp to 11, so this
     * returns true. The like flag is compared only when the likes object exists.
     */
    private boolean hasUnsavedChanges() {
        return storeApp != null && ((
                storeApp.getLikes() != null
                        && storeApp.getLikes().isUserLiked() != liked)
                || storeApp.getDownloads() != downloads);
    }

    private void showStoreApp(StoreApp app) {
        // The installed copy is looked up only when none is known yet and both an account and a
        // device are available.
        if (deviceApp == null) {
            // No device app known yet, try loading it from the device
            final DeviceVO device = getDevice();
            final AccountVO account = getAccount();
            if (device != null && account != null) {
                cancelDeviceAppTask();
                startDeviceAppLoad(account, device, storeApp.getPackage());
            }
        }

        // Stores the app, then takes the like and download snapshot that later decides whether the
        // back result includes the store app.
        this.storeApp = app;
        liked = app.getLikes() != null && app.getLikes().isUserLiked();
        downloads = app.getDownloads();

        getDetailsActivity().setTitle(app.getTitle());

        final Activity activity = getBaseActivity();

        // A missing icon URL passes a null Uri to the image view.
        iconView.setControllerFromUri(storeApp.getIconUrl() != null
                ? Uri.parse(storeApp.getIconUrl()) : null, null);
        titleView.setText(textOrDefault(app.getTitle()));
        vendorView.setText(textOrDefault(app.getVendor()));
        likeButton.setStoreApp(app);
        descriptionView.setText(app.getDescription());
        developerView.setText(textOrDefault(app.getVendor()));

        final String privacyPolicy = app.getPrivacyPolicy();
        // The privacy policy row becomes visible only when a URL is given; otherwise the layout's
        // own visibility stays.
        if (!TextUtils.isEmpty(privacyPolicy)) {
            privacyPolicyView.setVisibility(View.VISIBLE);
            privacyPolicyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrowserHelper.openUri(activity, Uri.parse(privacyPolicy));
                }
            });
        }

        final String developerWebsite = app.getDeveloperWebsite();
        // The developer website row works the same way as the privacy policy row: shown and
        // clickable only when a URL is present.
        if (!TextUtils.isEmpty(developerWebsite)) {
            developerWebsiteView.setVisibility(View.VISIBLE);
            developerWebsiteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrowserHelper.openUri(activity, Uri.parse(developerWebsite));
                }
            });
        }

        // The support and feedback rows send an email to the vendor address with a subject built
        // from the app title and an empty body.
        supportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String subject = "Support request for " + app.getTitle() + " app.";
                BrowserHelper.sendEmail(
                        getBaseActivity(),
                        app.getVendorEmail(),
                        subject,
                        "");
            }
        });

        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String subject = "Feedback for " + app.getTitle() + " app.";
                BrowserHelper.sendEmail(
                        getBaseActivity(),
                        app.getVendorEmail(),
                        subject,
                        "");
            }
        });

        // Opens the report screen for this app's package.
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreAppReportActivity.start(getBaseActivity(), app.getPackage());
            }
        });

        // Private and shared apps hide support, report and feedback. Private shows the anonymous
        // label, and shared shows the plural user count only when the count is known. Any other
        // value leaves those views as they are. Switching on a null String throws
        // NullPointerException, so getVisibility must not return null.
        switch (storeApp.getVisibility()) {
            case "private":
                supportView.setVisibility(View.GONE);
                reportView.setVisibility(View.GONE);
                feedbackView.setVisibility(View.GONE);
                sharedUsersView.setText(R.string.anonymous);
                break;
            case "shared":
                supportView.setVisibility(View.GONE);
                reportView.setVisibility(View.GONE);
                feedbackView.setVisibility(View.GONE);
                final Integer sharedUsersCount = storeApp.getSharedUsersCount();
                if (sharedUsersCount != null) {
                    sharedUsersView.setText(getResources().getQuantityString(
                            R.plurals.shared_to_users, sharedUsersCount, sharedUsersCount));
                }
                break;
            case "unknown":
                unknownView.setVisibility(View.GONE);
                break;
        }

        // The vendor email becomes a clickable mailto link, and a toast appears if no app can
        // handle it. setMovementMethod is what lets the ClickableSpan receive taps. With no email,
        // the "not specified" text is shown.
        final String vendorEmail = app.getVendorEmail();
        if (!TextUtils.isEmpty(vendorEmail)) {
            final SpannableString spannableString = new SpannableString(vendorEmail);
            spannableString.setSpan(new ClickableSpan() {
                private final Intent intent
                        = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + vendorEmail));

                @Override
                public void onClick(View widget) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ToastHelper.getInstance().showToast(getDetailsActivity(),
                                R.string.email_client_missing, Toast.LENGTH_LONG);
                    }
                }
            }, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            emailView.setText(spannableString);
            emailView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            emailView.setText(getText(R.string.no_specified));
        }

        updateVersion(app);
        updateLikesCount(app);
        openFeaturedCategories(app);

        // Example: 3 screenshots give a limit of 5, 12 give 14 and are capped at 10, and no list
        // gives 1.
        final List<String> screenshotsUrls = app.getScreenshotsUrls();
        int offscreenLimit = 1;
        if (screenshotsUrls != null) {
            offscreenLimit = screenshotsUrls.size() + 2;
            if (offscreenLimit > 10) {
                offscreenLimit = 10;
            }
        }
        screenshotsPager.setOffscreenPageLimit(offscreenLimit);
        screenshotsPager.setCurrentItem(0);

        // The adapter takes the new URL list, and the pager is put back on the first page.
        screenshotsAdapter.updateData(screenshotsUrls);
        screenshotsPager.setCurrentItem(0);

        // The carousel is restarted only if it was already running, so the 5 second delay counts
        // from the new content.
        if (autoScroller.isRunning()) {
            autoScroller.stop();
            autoScroller.start();
        }

        shownApp = app;

        // Tells the activity the content is ready only while it reports it is waiting for it, then
        // switches to the content child.
        if (getBaseActivity().isWaitingForContent()) {
            getBaseActivity().onContentReady();
        }
        ViewUtils.setDisplayedChildIfChanged(contentAnimator, 2);
    }

    private CharSequence textOrDefault(CharSequence text) {
        return TextUtils.isEmpty(text) ? getText(R.string.no_specified) : text;
    }

    /**
     * Example: store version 2.0 with code 20 and device version 1.5 with code 15 show "2.0
     * (1.5)", with the part in brackets in red. If the codes match or either name is missing, a
     * single name is shown, the store name first.
     */
    private void updateVersion(StoreApp app) {
        final CharSequence deviceAppVersion = deviceApp != null
                ? deviceApp.getVersionNoVersionCode() : null;
        final String storeAppVersion = app.getVersionName();
        // With no device app the code is 0, but that path already takes the single-name branch
        // because the device version is empty.
        final int deviceAppVersionCode = deviceApp != null
                ? deviceApp.getVersionCode() : 0;
        final CharSequence version;
        if (TextUtils.isEmpty(deviceAppVersion)
                || TextUtils.isEmpty(storeAppVersion)
                || deviceAppVersionCode == app.getVersionCode()) {
            version = !TextUtils.isEmpty(storeAppVersion) ? storeAppVersion : deviceAppVersion;
        } else {
            final SpannableStringBuilder sb = new SpannableStringBuilder(storeAppVersion);
            sb.append(' ');
            final int spanStart = sb.length();
            sb.append(getString(R.string.format_parenthesis, deviceAppVersion));
            sb.setSpan(
                    new ForegroundColorSpan(
                            ResourcesCompat.getColor(getResources(), R.color.jalvazo_red,
                                    getBaseActivity().getTheme())),
                    spanStart, sb.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            version = sb;
        }
        versionView.setText(textOrDefault(version));
        // An app on the device with an update available gets the update in place of the install.
        if (deviceApp != null && deviceApp.getUpdateAvailable() != null) {
            stateButton.setTextNormal(getText(R.string.button_update));
        }
    }

    /**
     * Cancels only an unfinished task. With cancel(true) the worker thread may be interrupted, and
     * onPostExecute won't run.
     */
    void cancelDeviceAppTask() {
        if (deviceAppLoadTask != null && deviceAppLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            deviceAppLoadTask.cancel(true);
        }
    }

    void cancelAppLoad() {
        if (appLoadTask != null && appLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            appLoadTask.cancel(true);
        }
    }

    @Override
    public boolean shouldShowDialogFor(Map<String, DeviceAppState> states) {
        for (final DeviceAppState state : states.values()) {
            if (storeApp != null) {
                if (state.getPackageName().equals(storeApp.getPackage())) {
                    return "error".equals(state.getState());
                }
            } else if (deviceApp != null) {
                if (state.getPackageName().equals(deviceApp.getPackageName())) {
                    return "error".equals(state.getState());
                }
            }
        }
        return false;
    }

    /**
     * Replaces the task reference without cancelling the old task; callers cancel first when
     * needed.
     */
    void startDeviceAppLoad(AccountVO account, DeviceVO device, String packageName) {
        deviceAppLoadTask = new DeviceAppLoadTask(packageName, account, device);
        deviceAppLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A running, uncancelled task for the same account, device and package is kept; any other
     * running task is cancelled and a new one starts. The match relies on equals of AccountVO and
     * DeviceVO.
     */
    void restartDeviceAppLoad(AccountVO account, DeviceVO device, String packageName) {
        if (deviceAppLoadTask != null && deviceAppLoadTask.getStatus() != AsyncTask.Status.FINISHED
                && !deviceAppLoadTask.isCancelled()) {
            if (account.equals(deviceAppLoadTask.account)
                    && device.equals(deviceAppLoadTask.device)
                    && packageName.equals(deviceAppLoadTask.packageName)) {
                // Task already scheduled
                return;
            }
            cancelDeviceAppTask();
        }
        startDeviceAppLoad(account, device, packageName);
    }

    void startAppLoad(DeviceApp app, AccountVO account) {
        appLoadTask = new StoreAppLoadTask(app, account);
        appLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An equal app is ignored. The first device app to arrive does not count as a change. The
     * version line is refreshed only once content is shown.
     */
    void setDeviceApp(DeviceApp updatedApp) {
        if (!updatedApp.equals(deviceApp)) {
            if (deviceApp != null) {
                deviceAppChanged = true;
            }
            deviceApp = updatedApp;
            if (shownApp != null) {
                updateVersion(shownApp);
            }
        }
    }

    @Override
    public void onDetailsBackPressed() {
        final Intent intent = new Intent();
        if (hasUnsavedChanges()) {
            intent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_STORE_APP", storeApp);
        }
        if (deviceAppChanged) {
            intent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_DEVICE_APP", deviceApp);
        }
        intent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_APP_STATE_HELPER_DATA",
                getDetailsActivity().getAppsStateHelperData());
        getDetailsActivity().setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onStatesChanged(Map<String, DeviceAppState> states) {
        // States are ignored until content is shown and the views exist.
        if (shownApp == null || stateButton == null) {
            return;
        }
        final DeviceAppState state = states.get(storeApp.getPackage());
        // The flag is used up by whatever update comes next; if that update has a state for this
        // app, the state is applied as usual.
        if (skipNextState) {
            skipNextState = false;
            if (state == null) {
                return;
            }
        }
        stateButton.setState(state);
        // The in-progress state before this update is read from the progress view. When work ends,
        // the device app is reloaded to pick up the newly installed version.
        final boolean wasInProgress = progressView.getVisibility() == View.VISIBLE;
        final boolean isInProgress = isInProgress(state);
        if (!isInProgress && wasInProgress) {
            final AccountVO account = getAccount();
            final DeviceVO device = getDevice();
            if (account != null && device != null) {
                startDeviceAppLoad(account, device, storeApp.getPackage());
            }
        }
        // The like button is hidden while an install or update runs, and the progress view takes
        // its place.
        likeButton.setVisibility(isInProgress ? View.GONE : View.VISIBLE);
        progressView.setVisibility(isInProgress ? View.VISIBLE : View.INVISIBLE);

        if (isInProgress) {
            final CharSequence stateText = getStateText(state);
            if (stateText != null) {
                stateButton.setTextInstalling(stateText);
            }
        }

        ViewUtils.setDisplayedChildIfChanged(contentAnimator, 2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadButton:
                storeApp.setDownloads(storeApp.getDownloads() + 1);
                getBaseActivity().setQuery(storeApp.getPackage());
                skipNextState = true;
                if (getAccount() != null && deviceApp != null && deviceApp.getUpdateAvailable() != null) {
                    WidgetManagerService.sendAppUpdate(getBaseActivity(), getAccount(),
                            getBaseActivity().getLocalDeviceId(), deviceApp);
                } else if (getAccount() != null) {
                    WidgetManagerService.sendAppInstall(getBaseActivity(), getAccount(),
                            getBaseActivity().getLocalDeviceId(), storeApp);
                }
                break;
            case R.id.retryButton:
                // Retry shows the loading child and restarts the store load; it needs a known
                // device app and an account.
                if (deviceApp != null && getAccount() != null) {
                    ViewUtils.setDisplayedChildIfChanged(contentAnimator, 0);
                    cancelAppLoad();
                    startAppLoad(deviceApp, getAccount());
                }
                break;
            default:
                Logger.warn("StoreAppDetailsFragment",
                        "Unhandled View click: " + v);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before the receiver is registered, so storeApp is set before any like
        // broadcast can arrive.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readArguments(getArguments());
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(getBaseActivity());
        localBroadcastManager.registerReceiver(likeReceiver, likeReceiver.filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_app_content, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and cancels both tasks, so no results are delivered to this
        // fragment after it is destroyed.
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(likeReceiver);
        cancelAppLoad();
        cancelDeviceAppTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation adds the same extras as back navigation, plus the local device ID, to the
        // parent intent when one exists.
        final BaseStoreActivity activity = getBaseActivity();
        switch (item.getItemId()) {
            case android.R.id.home: {
                final Intent homeIntent = activity.getSupportParentActivityIntent();
                if (homeIntent != null) {
                    homeIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", activity.getLocalDeviceId());
                    if (hasUnsavedChanges()) {
                        homeIntent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_STORE_APP", storeApp);
                    }
                    if (deviceAppChanged) {
                        homeIntent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_DEVICE_APP", deviceApp);
                    }
                    homeIntent.putExtra("com.solnenix.jalvazo.ui.store.EXTRA_APP_STATE_HELPER_DATA",
                            getDetailsActivity().getAppsStateHelperData());
                }
                getBaseActivity().supportNavigateUpTo(homeIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        // The carousel starts before content is loaded. Arguments are loaded again on every start,
        // so the details are re-bound each time.
        super.onStart();
        autoScroller.start();

        if (getArguments() != null) {
            loadFromArguments(getArguments());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        autoScroller.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views passed to requireNonNull must exist in the layout; the others are looked up
        // without that check. Setting the adapter's pager and creating the scroll handler must
        // happen here, before onStart uses autoScroller.
        super.onViewCreated(view, savedInstanceState);

        contentAnimator = (ViewAnimator) view.findViewById(R.id.contentAnimator);

        errorView = (TextView) view.findViewById(R.id.error);
        retryView = BuildUtils.requireNonNull(view.findViewById(R.id.retryButton));
        retryView.setOnClickListener(this);

        screenshotsPager = (DurationViewPager) BuildUtils.requireNonNull(view.findViewById(R.id.picturesPager));
        // The factor 2.2 makes page changes in the carousel slower.
        screenshotsPager.setScrollDurationFactor(2.2);
        screenshotsAdapter = new ScreenshotsPagerAdapter(getBaseActivity());
        autoScroller = new AutoScrollHandler(screenshotsPager);
        screenshotsPager.setAdapter(screenshotsAdapter);

        progressView = view.findViewById(android.R.id.progress);
        stateButton = (StyledDeviceAppStateButton) BuildUtils.requireNonNull(view.findViewById(R.id.downloadButton));
        stateButton.setOnClickListener(this);
        iconView = (OverlayPixelatedDraweeView) view.findViewById(android.R.id.icon);
        likeButton = (StoreLikeButton) view.findViewById(R.id.like);
        titleView = (TextView) BuildUtils.requireNonNull(view.findViewById(R.id.title));
        vendorView = (TextView) BuildUtils.requireNonNull(view.findViewById(R.id.vendor));
        // This transition name lets the header image be shared with the screen that opened this
        // one.
        ViewCompat.setTransitionName(view.findViewById(R.id.iconContainer), "detail:header:image");
        versionView = (TextView) BuildUtils.requireNonNull(view.findViewById(R.id.version));
        privacyPolicyView = view.findViewById(R.id.privacyPolicy);
        supportView = view.findViewById(R.id.support);
        feedbackView = view.findViewById(R.id.feedback);
        reportView = view.findViewById(R.id.report);
        // Each like or unlike updates the count on screen at once and is sent to StoreService only
        // when an account exists. A failure comes back through LikeFinishedReceiver.
        likeButton.setOnLikeListener(new StoreLikeButton.OnLikeListener() {
            @Override
            public void onLiked(StoreApp app) {
                updateLikesCount(app);
                final AccountVO account = getAccount();
                if (account != null) {
                    StoreService.likeApp(getBaseActivity(),
                            account, app);
                }
            }

            @Override
            public void onUnliked(StoreApp app) {
                updateLikesCount(app);
                final AccountVO account = getAccount();
                if (account != null) {
                    StoreService.unlikeApp(getBaseActivity(),
                            account, app);
                }
            }
        });
        likesView = (TextView) view.findViewById(R.id.likesCount);
        descriptionView = (TextView) BuildUtils.requireNonNull(view.findViewById(R.id.description));
        developerView = (TextView) BuildUtils.requireNonNull(view.findViewById(R.id.developer));
        emailView = (TextView) BuildUtils.requireNonNull(view.findViewById(R.id.email));
        unknownView = view.findViewById(R.id.unknown);
        sharedUsersView = (TextView) view.findViewById(R.id.sharedUsers);
        developerWebsiteView = view.findViewById(R.id.developerWebsite);
    }

    @Override
    public void onAccountChanged(AccountVO account) {
        super.onAccountChanged(account);
        AccountStore.getInstance(getBaseActivity()).setAccount(account);
        if (storeApp == null && deviceApp != null) {
            if (getDevice() != null) {
                DeviceSettingsService.startAppsRepoUpdate(getBaseActivity(), account, getDevice());
            }
            cancelAppLoad();
            startAppLoad(deviceApp, account);
        }
    }

    @Override
    public void onDeviceChanged(DeviceVO device) {
        super.onDeviceChanged(device);
        if (deviceApp == null && storeApp != null && getAccount() != null) {
            restartDeviceAppLoad(getAccount(), device, storeApp.getPackage());
        }
    }

    @Override
    protected void readArguments(Bundle args) {
        super.readArguments(args);
        if (args != null) {
            final StoreAppsListStateHelperFragment.AppsStateHelperData appsStateHelperData
                    = args.getParcelable("com.solnenix.jalvazo.ui.store.EXTRA_APP_STATE_HELPER_DATA");
            if (appsStateHelperData != null) {
                getBaseActivity().setAppsStateHelperData(appsStateHelperData);
            }
            storeApp = args.getParcelable("com.solnenix.jalvazo.ui.store.EXTRA_STORE_APP");
        } else {
            throw new RuntimeException("Arguments must not be null");
        }
    }

    /**
     * Circular pager adapter whose items are screenshot URL strings. uriCache keeps one parsed Uri
     * per URL, so pages created again don't parse the same URL again.
     */
    private static final class ScreenshotsPagerAdapter extends com.doctoror.circularviewpager.CircularPagerAdapter {

        private final HashMap uriCache = new HashMap<>();
        private final LayoutInflater inflater;

        ScreenshotsPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private Uri getUri(final String url) {
            // Parses a URL only the first time it is seen and returns the cached Uri after that.
            Uri uri = (Uri) uriCache.get(url);
            if (uri == null) {
                uri = Uri.parse(url);
                uriCache.put(url, uri);
            }
            return uri;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Inflates a page, loads its screenshot and adds it to the container. The returned view is
         * the object that destroyItem later removes.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View v = inflater.inflate(R.layout.store_app_screenshot_item, container, false);
            OverlayPixelatedDraweeView view = (OverlayPixelatedDraweeView) v.findViewById(R.id.image);
            Uri uri = getUri((String) getItem(position));
            view.setControllerFromUri(uri, null);
            container.addView(v);
            return v;
        }
    }

    /**
     * While running, posts MSG_ADVANCE every 5 seconds to move the pager one page forward. It
     * holds the pager weakly, so it doesn't keep the pager alive, and stops itself once the pager
     * is gone.
     */
    private static final class AutoScrollHandler extends Handler {

        private static final int MSG_ADVANCE = 1;

        private static final long ADVANCE_DELAY = TimeUnit.SECONDS.toMillis(5);

        private final WeakReference pagerRef;
        private boolean running;

        AutoScrollHandler(ViewPager pager) {
            pagerRef = new WeakReference<>(pager);
        }

        /**
         * A circular adapter needs more than 3 pages and any other adapter more than 1, and the
         * current page must not be the last. Example: a plain adapter with 4 pages on page 3 can't
         * advance.
         */
        private static boolean canAdvance(ViewPager pager) {
            final PagerAdapter adapter = pager.getAdapter();

            if (adapter != null) {
                final int count = adapter.getCount();

                if (adapter instanceof com.doctoror.circularviewpager.CircularPagerAdapter) {
                    return count > 3 && pager.getCurrentItem() < count - 1;
                } else if (count > 1 && pager.getCurrentItem() < count - 1) {
                    return true;
                }
            }
            return false;
        }

        private void scheduleNext() {
            sendEmptyMessageDelayed(MSG_ADVANCE, ADVANCE_DELAY);
        }

        /**
         * @return true if running
         */
        boolean isRunning() {
            return running;
        }

        /**
         * Starts auto-scrolling
         */
        public void start() {
            // Pending messages are removed first, so calling start twice doesn't queue two
            // advances.
            removeMessages(MSG_ADVANCE);
            running = true;
            scheduleNext();
        }

        /**
         * Stops auto-scrolling
         */
        public void stop() {
            running = false;
            removeMessages(MSG_ADVANCE);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADVANCE:
                    // After stop, messages already queued are ignored.
                    if (running) {
                        final ViewPager pager = (ViewPager) pagerRef.get();
                        if (pager != null) {
                            if (canAdvance(pager)) {
                                pager.setCurrentItem(pager.getCurrentItem() + 1);
                            }
                            // The next step is scheduled even when this one can't advance, so
                            // scrolling continues if the pages change.
                            scheduleNext();
                        } else {
                            stop();
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Listens for the like-finished broadcast. On failure it shows an error toast, calls
     * performUnlike on storeApp's likes and re-binds the like button. On success it does nothing,
     * and any other action throws.
     */
    private final class LikeFinishedReceiver extends BroadcastReceiver {

        final IntentFilter filter = new IntentFilter();

        LikeFinishedReceiver() {
            filter.addAction("com.solnenix.jalvazo.services.ACTION_APP_LIKE_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.solnenix.jalvazo.services.ACTION_APP_LIKE_FINISHED":
                    final Exception e
                            = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
                    if (e != null) {
                        toastHelper.showToast(getBaseActivity(),
                                NetworkUtils.getErrorStringRes(e, false), Toast.LENGTH_LONG);
                        if (storeApp != null) {
                            final StoreApp.Like like = storeApp.getLikes();
                            if (like != null) {
                                like.performUnlike();
                                if (likeButton != null) {
                                    likeButton.setStoreApp(storeApp);
                                }
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled action '" + action + "'");
            }
        }
    }

    /**
     * Fetches the store listing for the device app's package on a pool thread with the default
     * request factory. A certificate failure is returned as the result's exception. On the UI
     * thread, a 404 shows "not available" with no retry, any other failure shows a generic error
     * with retry, and a result is shown.
     */
    private final class StoreAppLoadTask extends AsyncTask<Void, Void, RequestResult<StoreApp>> {

        private final String tag = "StoreAppLoadTask";

        private final DeviceApp app;

        private final AccountVO account;

        StoreAppLoadTask(DeviceApp app, AccountVO account) {
            this.app = app;
            this.account = account;
        }

        protected RequestResult<StoreApp> loadStoreApp(Void... params) {
            // Renames the pool thread to the task tag, which makes it easy to spot in logs and
            // thread dumps.
            Thread.currentThread().setName(tag);
            HttpRequestFactory requestFactory;
            try {
                requestFactory = ApiClientFactory.getInstance(getBaseActivity()).getDefaultRequestFactory();
            } catch (CertificateException e) {
                Logger.error(tag, "doInBackground()", e);
                return new RequestResult<>(e);
            }
            return JalvaZoWeb.Store.getApp(getBaseActivity(), requestFactory, account, app.getPackageName());
        }

        @Override
        protected RequestResult<StoreApp> doInBackground(Void... params) {
            return loadStoreApp(params);
        }

        protected void deliverResult(RequestResult<StoreApp> requestResult) {
            final Exception exception = requestResult.exception;
            final StoreApp app = requestResult.result;
            if (exception != null || app == null) {
                if (exception instanceof HttpResponseException
                        && ((HttpResponseException) exception).getStatusCode() == 404) {
                    errorView.setText(getString(R.string.store_app_not_available, this.app.getTitle()));
                    retryView.setVisibility(View.GONE);
                } else {
                    errorView.setText(R.string.error_loading_apps);
                    retryView.setVisibility(View.VISIBLE);
                }
                ViewUtils.setDisplayedChildIfChanged(contentAnimator, 1);
            } else {
                showStoreApp(app);
            }
        }

        @Override
        protected void onPostExecute(RequestResult<StoreApp> requestResult) {
            deliverResult(requestResult);
        }
    }

    /**
     * Fetches this package's installed copy from the device with the plain request factory and the
     * default timeout. Only a non-null result reaches setDeviceApp; failures leave the screen as
     * it is.
     */
    private final class DeviceAppLoadTask extends AsyncTask<Void, Void, RequestResult<DeviceApp>> {

        private final String tag = "DeviceAppLoadTask";

        private final String packageName;

        private final AccountVO account;

        private final DeviceVO device;

        DeviceAppLoadTask(String packageName, AccountVO account, DeviceVO device) {
            this.packageName = packageName;
            this.account = account;
            this.device = device;
        }

        protected RequestResult<DeviceApp> loadDeviceApp(Void... params) {
            Thread.currentThread().setName(tag);
            HttpRequestFactory requestFactory;
            try {
                requestFactory = ApiClientFactory.getInstance(getBaseActivity()).getPlainRequestFactory();
            } catch (CertificateException e) {
                Logger.error(tag, "doInBackground()", e);
                return new RequestResult<>(e);
            }
            return JalvaZo.Apps.getApp(
                    getBaseActivity(),
                    requestFactory,
                    RequestTimeout.JALVAZO_DEFAULT,
                    account,
                    device,
                    packageName);
        }

        @Override
        protected RequestResult<DeviceApp> doInBackground(Void... params) {
            return loadDeviceApp(params);
        }

        protected void deliverResult(RequestResult<DeviceApp> requestResult) {
            final DeviceApp app = requestResult.result;
            if (app != null) {
                setDeviceApp(app);
            }
        }

        @Override
        protected void onPostExecute(RequestResult<DeviceApp> deviceApp) {
            deliverResult(deviceApp);
        }
    }
}
