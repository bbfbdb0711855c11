/*
 * Collects a WooCommerce store address, consumer key and consumer secret, checks their format, and
 * passes them to the base login flow as the token. validateAndLogin stores the checked values in
 * the setting field and calls startLogin. SavedLoggingIn, the logging-in state this fragment
 * supplies, shows progress and starts a VerifyTask on that field. The task's result reaches the
 * base class through onTokenRetrieved, or ends in showLoginError. When a saved setting is bound,
 * the logged-in view is shown at once and a silent verification runs. A scanner child fragment
 * lives in a sliding panel: onSurfaceReady expands the panel, onCredentials fills the fields and
 * collapses it, and a collapse hides the panel and removes the scanner.
 */
package com.solnenix.jalvazo.pelraro.config.woocommerce;

import util.Logger;
import app.util.PasswordPatterns;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.client.oauth2.OAuth2WebView;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;

/**
 * A fragment which handles the WooCommerce login.
 *
 * <p>
 * The store address, consumer key and consumer secret are entered by hand or scanned,
 * then stored as the widget's credential setting.
 */
public final class WooCommerceAuthLoginFragment extends
        AbstractOAuthLoginFragment<WooCommerceAuthSetting> implements
        WooCommerceCodeScanFragment.ScanCallback {

    // ==============================================================================================
    // Private Static Final Fields
    // ==============================================================================================
    /**
     * Debug tag for this fragment
     */
    private static final String TAG = "WooCommerceAuthLoginFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the InstanceState parcel and onCreate
     * reads it back.
     */
    private static final String EXTRA_STATE =
            "com.solnenix.jalvazo.pelraro.config.woocommerce.WooCommerceAuthLoginFragment2.EXTRA_STATE";

    /**
     * Listener for the sliding up panel
     */
    private final SlidingUpPanelLayout.PanelSlideListener panelListener =
            new SlidingUpPanelLayout.SimplePanelSlideListener() {
        // Only COLLAPSED and EXPANDED trigger work here; other states, including the HIDDEN state
        // set on collapse, pass through without effect.
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {
            super.onPanelStateChanged(panel, previousState, newState);
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                onPanelCollapsed(panel);
            } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                onPanelExpanded(panel);
            }
        }

        // A collapse marks the preview as not visible, hides the panel and removes the scanner, so
        // the camera fragment does not stay attached after a scan or a back press.
        private void onPanelCollapsed(View panel) {
            Fragment preview = getChildFragmentManager().
                    findFragmentById(R.id.fragment_preview_placeholder);
            if (preview != null) {
                preview.setUserVisibleHint(false);
            }
            // The panel stays hidden until the next expandPanel call.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            removeScannerFragment();
        }

        // Expanding marks the preview visible again; the scanner stays attached between the two
        // states.
        private void onPanelExpanded(View panel) {
            Fragment preview = getChildFragmentManager().findFragmentById(R.id.fragment_preview_placeholder);
            if (preview != null) {
                preview.setUserVisibleHint(true);
            }
        }
    };
    // ==============================================================================================
    // Private Fields
    // ==============================================================================================
    private InputMethodManager inputMethodManager;
    /**
     * The three input fields and loginButton exist only after createViewLogIn; userNameView and
     * logoutButton exist only after createViewLogOut, so each use elsewhere depends on which view
     * was built.
     */
    private TextView wordpressHomeField;
    private TextView consumerKeyField;
    private TextView consumerSecretField;
    private View loginButton;
    private View logoutButton;
    private TextView userNameView;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Latest verification task, kept so cancelVerifyTask can stop an unfinished one before the
     * next starts.
     */
    private VerifyTask verifyTask;

    /**
     * Credentials awaiting verification; written by validateAndLogin, restored in onCreate, and
     * read by SavedLoggingIn.
     */
    private WooCommerceAuthSetting setting;
    /**
     * Set in onAttach, which runs before the views are created, so createViewLogIn can decide
     * whether to show the scan button.
     */
    private boolean hasCamera;
    // ==============================================================================================
    // Callbacks
    // ==============================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void bindViewToData(ActivityWidgetPreference.ActivityPreferenceData data) {
        // The stored entry under data.label counts as logged in only if it is a map that parses
        // with a non-empty key and secret; null settings, a non-map entry, empty credentials or a
        // parse failure all fall through to onLoggedOut.
        Map credential = data.widgetContainer.widget.getSettings();
        if (credential != null) {
            Object hc = credential.get(data.label);
            if (hc instanceof Map) {
                try {
                    //noinspection unchecked
                    WooCommerceAuthSetting st = GsonSerializableUtils.mapToSerializable(
                            (Map<String, Object>) hc, WooCommerceAuthSetting.class);
                    String consumerKey = st.getConsumerKey();
                    String consumerSecret = st.getConsumerSecret();
                    if (!TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(consumerSecret)) {
                        // The token is set and the view is bound to a user named after the store
                        // address before the logged-in state is entered. Any running task is then
                        // cancelled and a silent check is started, so only credential failures
                        // interrupt the user.
                        setToken(st);
                        User user = new User();
                        user.setName(st.getWordpressHome());
                        bindViewToUser(user);
                        onLoggedIn();
                        cancelVerifyTask();
                        startVerification(st, true);
                        return;
                    }
                } catch (JSONException e) {
                    // A parse failure is logged and then treated as logged out.
                    Logger.error(TAG, "bindViewToData(): Exception when parsing OAuth2Setting", e);
                }
            }
        }
        onLoggedOut();
    }

    @Override
    protected void bindViewToUser(User user) {
        // userNameView is null until the logout view exists; an empty name shows the placeholder
        // string, otherwise the name is inserted into the format string.
        if (user != null && userNameView != null) {
            String name = user.getName();
            userNameView.setText(TextUtils.isEmpty(name) ?
                    userNameView.getResources().getString(R.string.
                            preference_woocommerce_auth_login_nickname_empty) :
                    userNameView.getResources().getString(R.string.
                            preference_woocommerce_auth_login_nickname_format, name));
        }
    }

    @Override
    public boolean consumeBackPress() {
        // With the scanner open, back collapses the panel, which through panelListener also hides
        // it and removes the scanner, and the press is consumed.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }
        return super.consumeBackPress();
    }

    @Override
    protected LoggingIn createStateLoggingIn() {
        // Logging in runs the stored setting through VerifyTask instead of a web flow.
        return new SavedLoggingIn();
    }

    @Override
    protected View createViewLogIn(LayoutInflater inflater, Bundle savedInstanceState) {
        View container = inflater.inflate(R.layout.fragment_preference_wc_auth_login, null);

        wordpressHomeField = (TextView) container.findViewById(R.id.text_wordpress_home);
        consumerKeyField = (TextView) container.findViewById(R.id.text_consumer_key);
        consumerSecretField = (TextView) container.findViewById(R.id.text_consumer_secret);
        // The secret is the last field, so its editor action submits the form like the login
        // button; returning true consumes every action id.
        consumerSecretField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateAndLogin();
                return true;
            }
        });

        loginButton = container.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndLogin();
            }
        });

        View scanButton = container.findViewById(R.id.button_scan);
        // Without a camera the scan button is removed from the layout.
        if (hasCamera) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onScanClick();
                }
            });
        } else {
            scanButton.setVisibility(View.GONE);
        }

        slidingPanel = (SlidingUpPanelLayout) container.findViewById(R.id.sliding_layout);
        slidingPanel.addPanelSlideListener(panelListener);
        // With touch disabled the panel moves only through setPanelState calls in code:
        // expandPanel, the back press and onCredentials.
        slidingPanel.setTouchEnabled(false);
        slidingPanel.setMinFlingVelocity(800);
        return container;
    }

    @Override
    protected View createViewLogOut(LayoutInflater inflater, Bundle savedInstanceState) {
        View container = inflater.inflate(R.layout.fragment_preference_wc_auth_logout, null);
        ((TextView) container.findViewById(R.id.text_description)).
                setText(R.string.preference_woocommerce_auth_info_description);
        this.userNameView = (TextView) container.findViewById(R.id.text_nickname);

        this.logoutButton = container.findViewById(R.id.button_logout);
        this.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to block repeated sign-out taps; showViewLogout makes it clickable
                // again.
                view.setClickable(false);
                onSignOutClick();
            }
        });
        return container;
    }

    @Override
    protected View createViewWeb(LayoutInflater inflater, Bundle savedInstanceState) {
        OAuth2WebView webView = new OAuth2WebView(getContext());
        webView.setId(R.id.abstract_oauth_login_fragment_web_view);
        return webView;
    }

    @Override
    protected boolean isLoginException(Exception e) {
        // 403 and 401 responses count as credential failures. Everything else, including non-HTTP
        // exceptions, returns false, which showLoginError reports as a network error and a silent
        // VerifyTask ignores.
        if (e instanceof HttpResponseException) {
            HttpResponseException re = (HttpResponseException) e;
            return re.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN
                    || re.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Caches the keyboard service for hideKeyboard and the camera feature flag for the scan
        // button.
        this.inputMethodManager = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        PackageManager pm = context.getPackageManager();
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pending setting is restored before super.onCreate, so the field is already set when
        // base-class code in onCreate runs.
        if (savedInstanceState != null) {
            InstanceState state = savedInstanceState.getParcelable(EXTRA_STATE);
            if (state != null) {
                this.setting = state.setting;
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the pending setting is saved here.
        InstanceState state = new InstanceState();
        state.setting = this.setting;
        outState.putParcelable(EXTRA_STATE, state);
    }

    @Override
    public void onCredentials(String consumerKey, String consumerSecret) {
        // The fields may not exist yet. Each is cleared with setText(null) and then filled with
        // append.
        if (consumerKeyField != null && consumerSecretField != null) {
            consumerKeyField.setText(null);
            consumerKeyField.append(consumerKey);
            consumerSecretField.setText(null);
            consumerSecretField.append(consumerSecret);
            ToastHelper.getInstance().showToast(consumerKeyField.getContext(),
                    R.string.preference_woocommerce_auth_scan_done,
                    Toast.LENGTH_SHORT).show();
        }
        // Collapsing triggers panelListener, which hides the panel and removes the scanner.
        if (slidingPanel != null) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onSurfaceReady() {
        // Called by the scanner once its surface is ready, so the panel opens only over a working
        // preview.
        expandPanel();
    }

    @Override
    protected OAuth2TokenValidator.ValidationResult checkOrRefreshToken(Activity activity,
            WooCommerceAuthSetting token) {
        // An empty ValidationResult is returned for every token; nothing is checked or refreshed
        // here.
        return new OAuth2TokenValidator.ValidationResult();
    }

    @Override
    protected GsonSerializable createCredentialSetting(User user, WooCommerceAuthSetting token) {
        // The setting itself is stored as the widget's credential; the user is not used.
        return token;
    }

    @Override
    protected RequestResult<User> getUserInBackground(WooCommerceAuthSetting token) {
        // No network call: the user is built locally, named after the stored store address.
        User user = new User();
        user.setName(token.getWordpressHome());
        return new RequestResult<>(user);
    }

    @Override
    protected void showViewLogin() {
        super.showViewLogin();
        // Restores the button that validateAndLogin disabled.
        loginButton.setClickable(true);
    }

    @Override
    protected void showViewLogout() {
        super.showViewLogout();
        logoutButton.setClickable(true);
    }

    @Override
    protected void signOutInBackground(WooCommerceAuthSetting setting) {

    }

    @Override
    protected String getScope() {
        return null; // No scopes
    }

    void validateAndLogin() {
        Context ctx = getContext();
        if (ctx == null)
            return;

        // Because an all-blank address is rejected first, homeUri is never empty, so the charAt
        // call below has a character to read.
        if (TextUtils.getTrimmedLength(wordpressHomeField.getText()) == 0) {
            ToastHelper.getInstance().showToast(ctx,
                    R.string
                            .preference_woocommerce_auth_invalid_homepage_empty,
                    Toast.LENGTH_LONG).show();
            return;
        }
        String home = wordpressHomeField.getText().toString().trim();
        String homeUri = home;
        // Without a scheme, https is assumed for validation only.
        if (!homeUri.startsWith("http://") && !homeUri.startsWith("https://")) {
            homeUri = "https://" + homeUri;
        }
        if (homeUri.charAt(homeUri.length() - 1) == '/') {
            homeUri = homeUri.substring(0, homeUri.length() - 1);
        }
        // Besides the URL pattern, any query or fragment marker rejects the address.
        if (!PasswordPatterns.URL_PATTERN.matcher(homeUri).matches()
                || homeUri.indexOf('?') != -1 || homeUri.indexOf('#') != -1) {
            ToastHelper.getInstance().showToast(ctx,
                    R.string
                            .preference_woocommerce_auth_invalid_homepage_invalid,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (home.startsWith("http://")) {
            home = home.substring(7);
        } else if (home.startsWith("https://")) {
            home = home.substring(8);
        }

        CharSequence cs_key = consumerKeyField.getText();
        if (TextUtils.getTrimmedLength(cs_key) == 0) {
            ToastHelper.getInstance().showToast(ctx,
                    R.string
                            .preference_woocommerce_auth_invalid_consumerKey_empty,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // After trimming, the key must be "ck_" followed by exactly 40 lowercase hex digits, so
        // uppercase hex or 39 digits fail.
        if (!cs_key.toString().trim().matches("^(ck_[0-9a-f]{40})$")) {
            ToastHelper.getInstance().showToast(ctx,
                    R.string
                            .preference_woocommerce_auth_invalid_consumerKey_invalid,
                    Toast.LENGTH_LONG).show();
            return;
        }

        CharSequence cs_secret = consumerSecretField.getText();
        if (TextUtils.getTrimmedLength(cs_secret) == 0) {
            ToastHelper.getInstance().showToast(ctx,
                    R.string
                            .preference_woocommerce_auth_invalid_consumerSecret_empty,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The secret follows the same rule with the "cs_" prefix.
        if (!cs_secret.toString().trim().matches("^(cs_[0-9a-f]{40})$")) {
            ToastHelper
                    .getInstance()
                    .showToast(ctx, R.string
                                    .preference_woocommerce_auth_invalid_consumerSecret_invalid,
                            Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled while logging in; showViewLogin enables it again.
        loginButton.setClickable(false);
        hideKeyboard();

        WooCommerceAuthSetting st = new WooCommerceAuthSetting();
        st.setWordpressHome(home);
        st.setConsumerKey(cs_key.toString().trim());
        st.setConsumerSecret(cs_secret.toString().trim());
        // Stored in the field before startLogin so that SavedLoggingIn can read it and so that it
        // survives recreation.
        this.setting = st;
        startLogin();
    }

    void onScanClick() {
        // The camera check is repeated here, so the scanner never opens without a camera even if
        // this is called directly.
        if (hasCamera) {
            hideKeyboard();
            showScannerFragment();
        }
    }

    // ==============================================================================================
    // Private Methods
    // ==============================================================================================

    private void cancelVerifyTask() {
        // Only an unfinished task is cancelled, with interruption; per AsyncTask rules, a
        // cancelled task does not deliver onPostExecute.
        if (verifyTask != null && verifyTask.getStatus() != AsyncTask.Status.FINISHED) {
            verifyTask.cancel(true);
        }
    }

    /**
     * Creates a bundle containing the arguments inside.
     *
     * @param data      Stores the data being edited
     * @param accountVO The current account info
     * @return the created bundle
     */
    public static Bundle createFragmentArgs(ActivityWidgetPreference.ActivityPreferenceData data,
            AccountVO accountVO, boolean use_ssl) {
        // Adds the SSL flag under "use_ssl" to the base arguments.
        Bundle bundle = createArgs(data, accountVO);
        bundle.putBoolean("use_ssl", use_ssl);
        return bundle;
    }

    private void expandPanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void handleVerifiedSetting(WooCommerceAuthSetting setting) {
        // Passes the verified setting to the base class as the retrieved token.
        onTokenRetrieved(setting);
    }

    private void hideKeyboard() {
        // The keyboard is hidden for each of the three fields, since any of them may hold focus.
        inputMethodManager.hideSoftInputFromWindow(wordpressHomeField.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(consumerKeyField.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(consumerSecretField.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void removeScannerFragment() {
        Activity a = getActivity();
        // Transactions run only while the host activity exists, is not finishing and reports that
        // transactions are allowed; the cast requires the host to be a BaseActivity. Otherwise
        // nothing is removed.
        if (a != null && !a.isFinishing() && ((BaseActivity) a).areFragmentTransactionsAllowed()) {
            FragmentManager fm = getChildFragmentManager();
            Fragment camera = fm.findFragmentById(R.id.fragment_preview_placeholder);
            if (camera instanceof WooCommerceCodeScanFragment) {
                fm.beginTransaction().remove(camera).commit();
            }
        }
    }

    /**
     * Shows a toast describing the login error and switches to the logged out state.
     *
     * @param e The exception thrown during the verification.
     */
    private void showLoginError(Exception e) {
        int errorRes;
        // For example, a 401 response maps to the credential message, an SSL handshake failure to
        // the SSL message, and a timeout to the network message.
        if (e instanceof SSLHandshakeException) {
            errorRes = R.string.error_login_ssl_error;
        } else if (isLoginException(e)) {
            errorRes = R.string.error_login_credential_error;
        } else {
            errorRes = R.string.error_login_network_error;
        }

        Context ctx = getContext();
        if (ctx != null) {
            ToastHelper.getInstance().showToast(ctx, errorRes, Toast.LENGTH_LONG).show();
        }

        // The user is signed out after every error, whether or not a toast was shown.
        onLoggedOut();
    }

    private void showScannerFragment() {
        Activity a = getActivity();
        if (a != null && !a.isFinishing() && ((BaseActivity) a).areFragmentTransactionsAllowed()) {
            FragmentManager fm = getChildFragmentManager();
            Fragment camera = fm.findFragmentById(R.id.fragment_preview_placeholder);
            // An attached scanner is just expanded again. Otherwise a new scanner replaces any
            // other fragment in the placeholder or is added to an empty one, and the panel expands
            // later when it calls onSurfaceReady.
            if (camera instanceof WooCommerceCodeScanFragment) {
                expandPanel();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment f = Fragment.instantiate(a, WooCommerceCodeScanFragment.class.
                        getCanonicalName());
                if (camera != null) {
                    ft.replace(R.id.fragment_preview_placeholder, f);
                } else {
                    ft.add(R.id.fragment_preview_placeholder, f);
                }
                ft.commit();
            }
        }
    }

    private void startVerification(WooCommerceAuthSetting setting, boolean validateOnly) {
        Activity a = getActivity();
        // If the activity is gone or finishing, no task starts and verifyTask still refers to the
        // previous one.
        if (a != null && !a.isFinishing()) {
            verifyTask = new VerifyTask(setting, validateOnly);
            verifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stores the state of the {@link WooCommerceAuthLoginFragment}.
     */
    private static final class InstanceState implements Parcelable {

        /**
         * Carries only the pending setting across recreation; a null setting is written and read
         * back as null.
         */
        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<InstanceState> CREATOR
                = new Parcelable.Creator<InstanceState>() {
            @Override
            public InstanceState createFromParcel(Parcel source) {
                return new InstanceState(source);
            }

            @Override
            public InstanceState[] newArray(int size) {
                return new InstanceState[size];
            }
        };
        WooCommerceAuthSetting setting;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(setting, 0);
        }

        private InstanceState() {
        }

        private InstanceState(Parcel in) {
            // WooCommerceAuthSetting's class loader is needed to rebuild the nested parcelable.
            setting = in.readParcelable(WooCommerceAuthSetting.class.getClassLoader());
        }
    }

    /**
     * Runs an asynchronous task to verify the input setting
     */
    private final class VerifyTask extends AsyncTask<Void, Void, Exception> {

        private final WooCommerceAuthSetting setting;
        private final boolean silent;

        /**
         * silent is true when a saved setting is checked in bindViewToData and false for an
         * interactive login in SavedLoggingIn.
         */
        VerifyTask(WooCommerceAuthSetting setting, boolean silent) {
            this.setting = setting;
            this.silent = silent;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            return doVerify(voids);
        }

        @Override
        protected void onPostExecute(Exception fail) {
            onVerifyResult(fail);
        }

        // No remote check is made; the setting is accepted as entered.
        protected Exception doVerify(Void... params) {
            return null;
        }

        /**
         * Runs on the main thread with the background result; a null result means success and
         * hands the setting on.
         */
        protected void onVerifyResult(Exception fail) {
            if (fail != null) {
                if (!silent || isLoginException(fail)) {
                    // If it's silent and is not because of the credentials, just do nothing.
                    showLoginError(fail);
                }
            } else {
                handleVerifiedSetting(setting);
            }
        }
    }

    private final class SavedLoggingIn extends LoggingIn {

        @Override
        public void apply() {
            // With no pending setting, the not-logged-in state is shown instead of a progress
            // view.
            Activity a = getActivity();
            if (a != null && !a.isFinishing()) {
                if (setting != null) {
                    showViewProgress();
                    startVerification(setting, false);
                } else {
                    setState(createStateNotLoggedIn());
                }
            }
        }
    }

}
