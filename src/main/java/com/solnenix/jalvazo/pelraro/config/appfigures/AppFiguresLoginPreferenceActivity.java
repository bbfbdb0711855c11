/*
 * Hosts the login screen that connects a widget setting to an AppFigures account through OAuth 1.
 * The activity takes a client key and secret from its intent, waits until both the preference data
 * and the account are loaded, then places the login fragment with those credentials in its
 * arguments. The fragment signs in through an OAuth web view, checks a token by making a signed
 * GET to the API root and reading the user from the reply, and stores token, secret, user id and
 * email as an AppFiguresAuthSetting. When it opens, it rebuilds that setting from the widget's
 * settings map under the preference label to show the saved login.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.FragmentNavigator;
import util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.oauth.OAuthParams;
import com.solnenix.jalvazo.client.oauth.OAuthSigner;
import com.solnenix.jalvazo.client.oauth.OAuthToken;
import com.solnenix.jalvazo.client.oauth.OAuthWebView;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Map;

import org.json.JSONException;

public final class AppFiguresLoginPreferenceActivity extends WidgetPreferenceActivity {
    /**
     * Client credentials read from the intent in handleIntent and passed on to the fragment in its
     * arguments.
     */
    private String clientKey;
    private String clientSecret;
    /**
     * Set once preference data arrives; together with a loaded account it lets showLoginFragment
     * run.
     */
    private boolean dataRetrieved;


    @Override
    protected void handleIntent(@NonNull final Intent intent) {
        super.handleIntent(intent);

        // Both extras are required; a missing or empty one throws IllegalArgumentException while
        // the intent is handled.
        clientKey = intent.getStringExtra("_client_key");
        if (TextUtils.isEmpty(clientKey)) {
            throw new IllegalArgumentException(
                    "EXTRA_CLIENT_KEY must not be null or empty");
        }

        clientSecret = intent.getStringExtra("_client_secret");
        if (TextUtils.isEmpty(clientSecret)) {
            throw new IllegalArgumentException(
                    "EXTRA_CLIENT_SECRET must not be null or empty");
        }
    }


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain fragment_container, the container that showLoginFragment
        // targets.
        setContentView(R.layout.activity_appfigures_login);
    }


    @Override
    protected void onDataRetrieved(final ActivityWidgetPreference.ActivityPreferenceData data) {
        super.onDataRetrieved(data);

        // The flag must be set before showLoginFragment, or its check would fail on this call.
        dataRetrieved = true;
        showLoginFragment();
    }


    @Override
    public void onAccountLoaded(final AccountVO accountVO) {
        super.onAccountLoaded(accountVO);

        // Account loading and data retrieval can finish in either order, so both callbacks call
        // showLoginFragment and it acts only once both are done.
        showLoginFragment();
    }


    private void showLoginFragment() {
        if (dataRetrieved && getAccountVO() != null) {
            final Bundle args = AbstractOAuthLoginFragment.createArgs(
                    getPreferenceData(), getAccountVO());
            // The fragment's handleArgs throws if these keys are absent or empty.
            args.putString("_client_key", clientKey);
            args.putString("_client_secret", clientSecret);

            // The tag here is the one onBackPressed looks up to reach the fragment.
            final FragmentNavigator.FragmentSpec fragmentSpec = new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                    .setTag("TAG_FRAGMENT_LOGIN")
                    .setContainerId(R.id.fragment_container)
                    .setFragmentClass(AppFiguresLoginPreferenceFragment.class)
                    .setArgs(args)
                    .build();

            showSupportFragment(fragmentSpec);
        }
    }


    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }


    @Override
    public String getGAScreenName() {
        return "Widget Settings AppFigures Log In";
    }


    @Override
    public void onBackPressed() {
        // Back first closes the OAuth web view if it is showing; only when nothing was closed does
        // the normal back handling run.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "TAG_FRAGMENT_LOGIN");

        if (fragment instanceof AbstractOAuthLoginFragment) {
            if (((AbstractOAuthLoginFragment) fragment).closeWebViewIfShown()) {
                return;
            }
        }

        super.onBackPressed();
    }


    public static final class AppFiguresLoginPreferenceFragment
            extends AbstractOAuthLoginFragment<OAuthToken> {
        /**
         * Parcelable wrapper for the email label's text, saved by onSaveInstanceState under
         * EXTRA_INSTANCE_STATE.
         */
        private static final class InstanceState implements Parcelable {
            private CharSequence text;


            @Override
            public int describeContents() {
                return 0;
            }


            @Override
            public void writeToParcel(@NonNull final Parcel dest, final int flags) {
                // Paired with TextUtils.CHAR_SEQUENCE_CREATOR on the read side, so the
                // CharSequence round-trips with its spans.
                TextUtils.writeToParcel(text, dest, 0);
            }


            private InstanceState(@NonNull final Parcel in) {
                text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            }


            InstanceState() {
            }


            public static final Creator<InstanceState> CREATOR = new Creator<InstanceState>() {
                @Override
                public InstanceState createFromParcel(@NonNull final Parcel source) {
                    return new InstanceState(source);
                }


                @Override
                public InstanceState[] newArray(final int size) {
                    return new InstanceState[size];
                }
            };
        }


        private static final String EXTRA_INSTANCE_STATE =
                "com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresLoginPreferenceFragment.EXTRA_INSTANCE_STATE";

        /**
         * View references stay null until the matching log-in or log-out view is created.
         */
        private TextView emailText;
        private View loginButton;
        private View logoutButton;

        private String clientKey;
        private String clientSecret;


        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Arguments are checked at creation and again when they change, so a fragment without
            // credentials fails at once.
            handleArgs(getArguments());
        }


        @Override
        public void onArgumentsChanged(@NonNull final Bundle args) {
            super.onArgumentsChanged(args);

            handleArgs(args);
        }


        /**
         * Throws if args is null or if either credential is null or empty; otherwise stores both
         * for signing and for the web view.
         */
        private void handleArgs(@Nullable final Bundle args) {
            if (args == null) {
                throw new IllegalArgumentException("args must not be null");
            }

            clientKey = args.getString("_client_key");
            if (TextUtils.isEmpty(clientKey)) {
                throw new IllegalArgumentException(
                        "EXTRA_CLIENT_KEY must not be null or empty");
            }

            clientSecret = args.getString("_client_secret");
            if (TextUtils.isEmpty(clientSecret)) {
                throw new IllegalArgumentException(
                        "EXTRA_CLIENT_SECRET must not be null or empty");
            }
        }


        @Override
        public void onSaveInstanceState(@NonNull final Bundle outState) {
            super.onSaveInstanceState(outState);

            // The label exists only after the log-out view is made, so state is saved only then.
            if (emailText != null) {
                final InstanceState state = new InstanceState();
                state.text = emailText.getText();
                outState.putParcelable(EXTRA_INSTANCE_STATE, state);
            }
        }


        @NonNull
        @Override
        protected View createViewLogIn(
                final LayoutInflater inflater, @Nullable final Bundle savedInstanceState) {
            // Inflated with no parent; the base fragment decides where the view goes.
            final View view = inflater.inflate(R.layout.view_auth_log_in, null);

            loginButton = view.findViewById(R.id.button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View v) {
                    // Disabling the button stops repeated taps from starting several logins;
                    // showViewLogin turns it back on.
                    v.setClickable(false);
                    startLogin();
                }
            });

            return view;
        }


        @Override
        protected void showViewLogin() {
            super.showViewLogin();

            loginButton.setClickable(true);
        }


        @NonNull
        @Override
        protected View createViewLogOut(
                final LayoutInflater inflater, @Nullable final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.view_auth_log_out, null);

            emailText = (TextView) view.findViewById(R.id.text1);
            logoutButton = view.findViewById(R.id.button1);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View v) {
                    // Same guard for sign-out; showViewLogout turns the button back on.
                    v.setClickable(false);
                    onSignOutClick();
                }
            });

            return view;
        }


        @Override
        protected void showViewLogout() {
            super.showViewLogout();

            logoutButton.setClickable(true);
        }


        @Override
        protected OAuth2TokenValidator.ValidationResult checkOrRefreshToken(
                @NonNull final Activity activity, @NonNull final OAuthToken oAuthToken) {
            // No refresh is made: the same token goes into the result, and it is marked with an
            // error only if fetching the user fails. isLoginException decides whether that error
            // means the login is no longer valid.
            final OAuth2TokenValidator.ValidationResult result =
                    new OAuth2TokenValidator.ValidationResult();
            result.setToken(oAuthToken);

            final RequestResult<User> requestResult = getUserInBackground(oAuthToken);
            final Exception exception = requestResult.exception;
            if (exception != null) {
                result.setError(exception);
            }

            return result;
        }


        @Override
        protected String getScope() {
            // No scope is sent; this flow has none.
            return null;
        }


        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        protected RequestResult<User> getUserInBackground(@NonNull final OAuthToken oAuthToken) {
            // The activity is null once the fragment is detached; that case is returned as an
            // error result rather than thrown.
            final Activity activity = getActivity();
            if (activity == null) {
                return new RequestResult<User>(new Exception("Activity is null"));
            }

            // The base URL can be overridden by the jalvazo.appfigures.url system property; the
            // /v2 root is the endpoint used to read the user.
            final String url = System.getProperty("jalvazo.appfigures.url", "https://api.appfigures.com") + "/v2";

            String authorization;
            // Signs a GET on this exact URL with HMAC-SHA1 using the client and token credentials;
            // the signed URL must match the one requested below.
            final String nonce = OAuthSigner.generateNonce(url);
            try {
                authorization = OAuthSigner.buildAuthorizationHeader(
                        "HMAC-SHA1", "GET", Uri.parse(url),
                        clientKey, clientSecret, oAuthToken.getToken(),
                        oAuthToken.getTokenSecret(), nonce, true);
            } catch (final GeneralSecurityException e) {
                // A signing failure is returned in the result, not thrown.
                return new RequestResult<User>(e);
            }

            try {
                final RequestResult<AppFiguresRoot> requestResult =
                        RequestRunner.newBuilder(activity.getApplicationContext())
                                .transport(ApiClientFactory.getInstance(activity)
                                        .getDefaultRequestFactory())
                                .method("GET")
                                .setUrl(url)
                                .responseType(AppFiguresRoot.class)
                                .setAuthorization(authorization)
                                .build()
                                .execute();

                // A null result or an empty body falls through to NoContentException.
                if (requestResult != null && requestResult.result != null) {
                    // A missing status counts as 404 and a non-numeric one as 500. For example,
                    // status "200" passes and the user is read, while "401" becomes an
                    // HttpResponseException with code 401 and the reply's message.
                    int statusCode = 404;

                    final String status = requestResult.result.getStatus();
                    if (status != null) {
                        try {
                            statusCode = Integer.parseInt(status);
                        } catch (final NumberFormatException e) {
                            statusCode = 500;
                        }
                    }

                    if (!HttpStatusCodes.isSuccess(statusCode)) {
                        return new RequestResult<User>(new HttpResponseException.Builder(
                                statusCode, requestResult.result.getMessage(),
                                new HttpHeaders()).build());
                    }

                    // The numeric id becomes a string and the email is used as the user name; a
                    // reply with no user gives NoContentException.
                    final AppFiguresUser appFiguresUser = requestResult.result.getUser();
                    if (appFiguresUser != null) {
                        final User user = new User();
                        user.setId(Long.toString(appFiguresUser.getId()));
                        user.setName(appFiguresUser.getEmail());

                        return new RequestResult<User>(user);
                    }
                }

                return new RequestResult<User>(new NoContentException());
            } catch (final CertificateException e) {
                return new RequestResult<User>(e);
            }
        }


        /**
         * Signing out makes no server call; the stored credentials are handled by the base
         * fragment.
         */
        @Override
        protected void signOutInBackground(@NonNull final OAuthToken oAuthToken) {
            //do nothing
        }


        @Override
        protected boolean isLoginException(final Exception exception) {
            // Only HTTP 401 counts as a login failure; other statuses, missing content and signing
            // errors do not.
            if (exception instanceof HttpResponseException) {
                if (((HttpResponseException) exception).getStatusCode()
                        == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return true;
                }
            }

            return false;
        }


        @Override
        @SuppressWarnings("unchecked")
        protected void bindViewToData(
                @NonNull final ActivityWidgetPreference.ActivityPreferenceData preferenceData) {
            // The widget's settings map holds one entry per preference label; this label's value
            // is the map that was saved from createCredentialSetting.
            final Map settingMap =
                    preferenceData.widgetContainer.widget.getSettings();

            if (settingMap != null) {
                final Map<String, Object> settingObjectMap =
                        (Map<String, Object>) settingMap.get(preferenceData.label);

                if (settingObjectMap != null) {
                    try {
                        final AppFiguresAuthSetting setting =
                                GsonSerializableUtils.mapToSerializable(settingObjectMap,
                                        AppFiguresAuthSetting.class);

                        final String token = setting.getOAuthToken();
                        final String tokenSecret = setting.getOAuthTokenSecret();

                        // Both token and secret must be non-empty; otherwise control falls through
                        // to onLoggedOut.
                        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret)) {
                            final OAuthToken oAuthToken = new OAuthToken(token, tokenSecret);
                            // Order matters: the token is set and the label filled before
                            // onLoggedIn, and the background check starts last with the same user
                            // and token.
                            setToken(oAuthToken);

                            final User user = new User();
                            user.setId(setting.getUserId());
                            user.setName(setting.getUserEmail());
                            bindViewToUser(user);

                            onLoggedIn();
                            startCheckTokenTask(user, oAuthToken);
                            return;
                        }
                    } catch (final JSONException e) {
                        // A parse failure is logged and treated as logged out.
                        Logger.logError(
                                "AppFiguresLoginPreferenceActivity",
                                "bindViewToData(): Exception when parsing AppFiguresAuthSetting", e);
                    }
                }
            }

            // Reached when there is no settings map, no entry for the label, an incomplete token
            // or a parse error.
            onLoggedOut();
        }


        @Override
        protected void bindViewToUser(@Nullable final User user) {
            // Uses emailText, so the log-out view must already exist. An empty name shows a
            // generic account text; a null user clears the label.
            if (user != null) {
                final String email = user.getName();
                if (TextUtils.isEmpty(email)) {
                    emailText.setText(R.string.your_appfigures_account);
                } else {
                    emailText.setText(getString(R.string.account_text_appfigures, email));
                }
            } else {
                emailText.setText(null);
            }
        }


        @Override
        protected View createViewWeb(
                final LayoutInflater inflater, @Nullable final Bundle savedInstanceState) {
            final OAuthWebView view = new OAuthWebView(getActivity());
            // The view gets a fixed id so Android can save and restore its state.
            view.setId(R.id.abstract_oauth_login_fragment_web_view);
            // Request-token, access-token and authorize URLs all share the same overridable base
            // and /v2/oauth path; the consumer key and secret are the ones from the arguments.
            final OAuthParams params = OAuthParams.newBuilder()
                    .setRequestTokenUrl(System.getProperty("jalvazo.appfigures.url", "https://api.appfigures.com") + "/v2/oauth/request_token")
                    .setAccessTokenUrl(System.getProperty("jalvazo.appfigures.url", "https://api.appfigures.com") + "/v2/oauth/access_token")
                    .setAuthorizationUrl(System.getProperty("jalvazo.appfigures.url", "https://api.appfigures.com") + "/v2/oauth/authorize")
                    .setRedirectUri("https://callback-host.example/callback/appfigures")
                    .setConsumerKey(clientKey)
                    .setConsumerSecret(clientSecret)
                    .build();

            view.setOAuthParams(params);

            return view;
        }


        @Override
        protected GsonSerializable createCredentialSetting(
                @NonNull final User user, @NonNull final OAuthToken oAuthToken) {
            // Mirror of bindViewToData: fills the fields that it reads back, with the user name
            // stored as the email.
            final AppFiguresAuthSetting result = new AppFiguresAuthSetting();
            result.setOAuthToken(oAuthToken.getToken());
            result.setOAuthTokenSecret(oAuthToken.getTokenSecret());
            result.setUserId(user.getId());
            result.setUserEmail(user.getName());

            return result;
        }
    }
}
