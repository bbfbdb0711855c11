/*
 * Runs the OAuth2 authorization-code login for calendar credentials and hands the resulting token
 * to a login fragment. On the first launch, handleIntent takes the client id, secret and scope
 * from extras. Once both the preference data and the account have arrived, showLoginFragment shows
 * LoginFragment. makeLogin, the LoginRequestListener callback, builds the authorization URL with a
 * random state kept in a static field and starts a redirect activity. When an intent later arrives
 * with a "code" query parameter, handleIntent checks the state and runs GetTokensTask, which posts
 * the code to the token URL off the main thread and delivers the parsed token to LoginFragment on
 * the main thread.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

import app.util.FragmentNavigator;
import util.Logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.auth.OAuth2RedirectActivity;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.general.google.AbstractGoogleCredentialsFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonCodec;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Map;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import oauth.GoogleOAuth;

import org.json.JSONObject;

import codec.Base64Util;

/**
 * Provides Google Calendars authorization.
 */
public final class GCLoginPreferenceActivity extends WidgetPreferenceActivity
        implements AbstractGoogleCredentialsFragment.LoginRequestListener {

    /**
     * Memoizes Uri.parse results by string for tokenFromUri; entries are never removed while the
     * activity lives.
     */
    private final SimpleArrayMap uriCache = new SimpleArrayMap();

    private OAuth2Params oauth2Params;
    private String scope;
    private String clientId;
    private String clientSecret;

    /**
     * Set once onDataRetrieved runs. Together with a non-null account it gates showLoginFragment,
     * because the two callbacks can arrive in either order.
     */
    private boolean dataRetrieved;

    /**
     * Static, so the state outlives this activity instance across the trip to the redirect
     * activity and back. It is cleared when the first code arrives, so a replayed redirect
     * carrying the same state is ignored.
     */
    private static String pendingState;

    @Override
    public void onBackPressed() {
        final Fragment fragment =
                getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN");
        // Back first closes a web view open in the login fragment; normal back navigation runs
        // only when none was shown.
        if(!(fragment instanceof AbstractOAuthLoginFragment &&
                ((AbstractOAuthLoginFragment)fragment).closeWebViewIfShown())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar_login);

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public String getGAScreenName() {
        return "Widget Settings Google Calendar Log In";
    }

    @Override
    protected void handleIntent(final Intent intent) {
        super.handleIntent(intent);
        final Uri data = getIntent().getData();
        // A "code" query parameter marks the return from the authorization page; any other intent
        // is treated as the initial launch.
        if (getIntent().getData() != null && data.getQueryParameter("code") != null) {
            // got code of authorization
            Logger.debug(TAG, "Code received");

            oauth2Params = intent.getParcelableExtra(EXTRA_OAUTH2_PARAMS);
            // The saved state is read and cleared before the comparison, so each state can match
            // at most once; a null or different state drops the code without requesting tokens.
            final String expectedState = pendingState;
            pendingState = null;
            if (expectedState != null && expectedState.equals(data.getQueryParameter("state"))) {
                // The token exchange does network I/O, so it runs on the thread pool instead of
                // the main thread.
                new GetTokensTask(this, data.getQueryParameter("code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Logger.debug(TAG, "State mismatch, code ignored");
            }

            // restore the client parameters from the OAuth2 params
            clientId = oauth2Params.getClientId();
            clientSecret = oauth2Params.getClientSecret();
            scope = oauth2Params.getScope();
        } else {
            clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
            // Id and secret are required on the initial launch and throw when missing; scope may
            // be absent, and withUserinfoEmailScope fills it in later.
            if (TextUtils.isEmpty(clientId)) {
                throw new IllegalArgumentException("EXTRA_CLIENT_ID must not be null or empty");
            }
            clientSecret = intent.getStringExtra(EXTRA_CLIENT_SECRET);
            if (TextUtils.isEmpty(clientSecret)) {
                throw new IllegalArgumentException("EXTRA_CLIENT_SECRET must not be null or empty");
            }
            scope = intent.getStringExtra(EXTRA_SCOPE);
        }
    }

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }

    @Override
    public void makeLogin() {

        // The token URL's host can be overridden through the jalvazo.googleapis.url system
        // property; the requested scope always gains the userinfo.email scope.
        oauth2Params = OAuth2Params.builder()
                .responseType("code")
                .authorizationUrl(GoogleOAuth.AUTH_V2_URI.toString())
                .accessTokenUrl(System.getProperty("jalvazo.googleapis.url", "https://www.googleapis.com") + "/oauth2/v4/token")
                .redirectUri("urn:ietf:wg:oauth:2.0:oob")
                .clientId(clientId)
                .clientSecret(clientSecret)
                .scope(withUserinfoEmailScope(scope))
                .build();
        Uri.Builder builder = Uri.parse(oauth2Params.getAuthorizationUrl()).buildUpon();
        builder.appendQueryParameter("response_type", oauth2Params.getResponseType());
        // Offline access with forced consent asks the server for a refresh token, which
        // createCredentialSetting later stores.
        builder.appendQueryParameter("access_type", "offline");
        builder.appendQueryParameter("prompt", "consent");
        // GetTokensTask sends this same redirect value with the code, and the token request has to
        // repeat the redirect used here.
        builder.appendQueryParameter("redirect_uri", "https://developer.widgets.example/redirect");
        builder.appendQueryParameter("client_id", oauth2Params.getClientId());
        builder.appendQueryParameter("scope", oauth2Params.getScope());
        final String antiForgeryToken = generateAntiForgeryToken();
        // Stored before the redirect activity starts, so handleIntent can check the state that
        // comes back.
        pendingState = antiForgeryToken;
        builder.appendQueryParameter("state", antiForgeryToken);
        Intent intent = new Intent(this, OAuth2RedirectActivity.class);
        // The preference data extra is passed on; handleIntent later reads EXTRA_OAUTH2_PARAMS
        // from the intent that carries the code.
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA",
                (Parcelable) getIntent().getParcelableExtra(
                        "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA"));
        intent.putExtra(EXTRA_OAUTH2_PARAMS, oauth2Params);
        intent.setData(builder.build());
        startActivity(intent);
    }

    @Override
    protected void onDataRetrieved(final ActivityWidgetPreference.ActivityPreferenceData data) {
        super.onDataRetrieved(data);

        dataRetrieved = true;

        showLoginFragment();
    }


    @Override
    public void onAccountLoaded(final AccountVO account) {
        super.onAccountLoaded(account);

        showLoginFragment();
    }

    private void showLoginFragment() {

        // Called from both onDataRetrieved and onAccountLoaded, this acts only once both have
        // happened; a later callback with both conditions still true requests the fragment again.
        if (dataRetrieved && getAccountVO() != null) {

            showSupportFragment(
                    new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                            .setTag("TAG_FRAGMENT_LOGIN")
                            .setContainerId(R.id.container)
                            .setFragmentClass(LoginFragment.class)
                            .setArgs(AbstractGoogleCredentialsFragment.createGoogleArgs(
                                    getPreferenceData(),
                                    getAccountVO(),
                                    clientId,
                                    clientSecret,
                                    scope)
                            )
                            .build());

        }

    }

    public static final class LoginFragment extends AbstractGoogleCredentialsFragment {

        /**
         * Called by notifyOnTokenRetrieved after the token exchange; passes the token on to
         * startGetEmailTask.
         */
        public void deliverToken(OAuth2Token oAuth2Token) {
            super.startGetEmailTask(oAuth2Token);
        }

        @Override
        protected CharSequence getLoggedInSummary() {
            return getText(R.string.connect_to_calendar_explanation);
        }

        @Override
        protected CharSequence getLoginLabel() {
            return getText(R.string.connect_to_calendar_description);
        }


        @Override
        protected void clearAuthorizationData(final Map<String, ?> schemaProperties) {
            super.clearAuthorizationData(schemaProperties);

            // In addition to what the superclass removes, also drops the "calendar" key from the
            // schema properties.
            schemaProperties.remove("calendar");
        }

        @Override
        protected GsonSerializable createCredentialSetting(
                final AbstractOAuthLoginFragment.User user,
                final OAuth2Token oAuth2Token) {

            final CalendarCredentialSetting result = new CalendarCredentialSetting();
            // The service is stored as "google", and the user's id is recorded as the email.
            result.setService(CalendarCredentialSetting.ServiceType.GOOGLE);
            result.setEmail(user.getId());
            result.setAccessToken(oAuth2Token.getAccessToken());
            result.setRefreshToken(oAuth2Token.getRefreshToken());
            result.setTokenType(oAuth2Token.getType());
            // This is already an absolute Unix time in seconds, converted in requestTokens from
            // the relative lifetime the server returned.
            result.setExpiresIn(oAuth2Token.getExpiresInAsUnixEpoch());

            return result;
        }
    }

    /**
     * Builds the OAuth state as a Base64-encoded JSON object with an app tag and a random nonce.
     * BigInteger(130, SecureRandom) draws a random number below 2^130, written in base 32 in at
     * most 26 digits.
     */
    private String generateAntiForgeryToken() {
        try {
            final Charset charset = Charset.forName("UTF-8");
            JSONObject state = new JSONObject();
            state.put("type_app", "Calendar");
            state.put("nonce", new BigInteger(130, new SecureRandom()).toString(32));
            Gson gson = new Gson();
            String json = gson.toJson(state);
            return Base64Util.encode(json.getBytes(charset), false);
        } catch (Exception e) {
        }

        // Any failure while building the JSON form falls back to a bare random nonce, so a state
        // is always returned.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Ensures the userinfo.email scope is requested. Null or "" gives just that scope; "a" gives
     * "a" plus a space and that scope; a scope already containing it is returned unchanged. The
     * check is a substring match, not a split on spaces.
     */
    private String withUserinfoEmailScope(String scope) {

        final String userinfoEmailScope = "https://www.googleapis.com/auth/userinfo.email";
        boolean hasUserinfoEmailScope = false;
        if (!TextUtils.isEmpty(scope)) {
            if (scope.contains(userinfoEmailScope)) {
                hasUserinfoEmailScope = true;
            } else {
                hasUserinfoEmailScope = false;
            }
        } else {
            scope = userinfoEmailScope;
            hasUserinfoEmailScope = true;
        }

        if (!hasUserinfoEmailScope) {
            return scope + " " + userinfoEmailScope;
        }

        return scope;
    }

    private void notifyOnTokenRetrieved(final OAuth2Token oAuth2Token) {
        // Looks up by container, so the token is delivered only when LoginFragment is the one
        // shown; otherwise it is dropped without notice.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).deliverToken(oAuth2Token);
        }
    }


    private static final String EXTRA_OAUTH2_PARAMS = "EXTRA_OAUTH2_PARAMS";

    private Uri uriForString(String value) {
        Uri uri = (Uri) uriCache.get(value);
        if (uri == null) {
            uri = Uri.parse(value);
            uriCache.put(value, uri);
        }
        return uri;
    }

    private static final String TAG = "GCLoginPreferenceActivity";

    private static final String EXTRA_CLIENT_ID = "client_id";
    private static final String EXTRA_CLIENT_SECRET = "client_secret";
    private static final String EXTRA_SCOPE = "scope";


    /**
     * Inner, non-static task: it reads the activity's oauth2Params and uriCache and reports back
     * through notifyOnTokenRetrieved, so it holds a reference to the activity while it runs.
     */
    private final class GetTokensTask extends AsyncTask<Void, Void, RequestResult<OAuth2Token>> {

        private final Context context;
        private final String code;
        private final String tag;

        public GetTokensTask(Context context, String code) {
            tag = "GetTokensTask";
            this.context = context;
            this.code = code;
        }

        @Override
        protected RequestResult<OAuth2Token> doInBackground(Void... values) {
            return requestTokens(values);
        }

        protected RequestResult<OAuth2Token> requestTokens(Void... params) {

            try {
                final HttpRequestFactory requestFactory =
                        ApiClientFactory.getInstance(context).getDefaultRequestFactory();

                // Form fields of the authorization-code exchange; client_secret is left out when
                // empty.
                final Map<String, String> data = new ArrayMap<>(5);
                data.put("redirect_uri", "https://developer.widgets.example/redirect");
                data.put("client_id", oauth2Params.getClientId());
                if (!TextUtils.isEmpty(oauth2Params.getClientSecret())) {
                    data.put("client_secret", oauth2Params.getClientSecret());
                }
                data.put("grant_type", "authorization_code");
                data.put("code", code);

                // The response is read as raw text because the token may come back in several
                // formats, which are tried in order below.
                final RequestResult<String> requestWidgetIconsResult = RequestRunner
                        .newBuilder(context)
                        .transport(requestFactory)
                        .method("POST")
                        .url(oauth2Params.getAccessTokenUrl())
                        .responseType(String.class)
                        .params(data)
                        .prepare()
                        .build()
                        .execute();

                if (requestWidgetIconsResult != null) {

                    final Exception exception = requestWidgetIconsResult.exception;
                    if (exception != null) {
                        return new RequestResult<>(exception);
                    } else {
                        final String tokenString = requestWidgetIconsResult.result;
                        if (TextUtils.isEmpty(tokenString)) {
                            return new RequestResult<>(new NoContentException());
                        } else {
                            // Tried as JSON first, then as a bare query string, then as a whole
                            // URI; the first non-null result wins.
                            OAuth2Token oAuth2Token = tokenFromJson(tokenString);
                            if (oAuth2Token == null) {
                                oAuth2Token = tokenFromFragment(tokenString);
                            }
                            if (oAuth2Token == null) {
                                oAuth2Token = tokenFromUri(tokenString);
                            }

                            // A token without an access token counts as failure and becomes an
                            // OAuthException, using the localized message when a context exists.
                            if (oAuth2Token != null && !TextUtils.isEmpty(oAuth2Token.getAccessToken())) {
                                final Long expiredIn = oAuth2Token.getExpiresInAsUnixEpoch();
                                if (expiredIn != null) {

                                    // Turns the relative lifetime into an absolute Unix time in
                                    // seconds: a lifetime of 3600 at a current time of T seconds
                                    // gives T + 3600.
                                    oAuth2Token.setExpiresInAsUnixEpoch(
                                            System.currentTimeMillis() / 1000
                                                    + expiredIn);
                                }

                                return new RequestResult<>(oAuth2Token);
                            } else {
                                return new RequestResult<>(
                                        new OAuthException(context != null
                                                ? context.getString(R.string.widget_settings_error_access_token_not_received)
                                                : "Access token not received"));
                            }
                        }
                    }
                } else {
                    // A null result from the runner is reported as a bare IOException.
                    return new RequestResult<>(new IOException());
                }
            } catch (CertificateException certificateException) {
                return new RequestResult<>(certificateException);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(RequestResult<OAuth2Token> result) {
            handleResult(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        private OAuth2Token tokenFromJson(final String json) {
            try {
                return GsonCodec.fromJson(json, OAuth2Token.class);
            } catch (JsonSyntaxException | NoContentException ignored) {
            }

            return null;
        }

        private OAuth2Token tokenFromFragment(final String fragment) {
            // accepts only URL query characters and percent-encoded octets
            if (fragment.indexOf('=') == 0 || !fragment.matches(
                    "(?:(?:[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*")) {
                return null;
            }

            return tokenFromUri("s://h?" + fragment);
        }

        /**
         * Succeeds whenever the parsed URI has at least one query parameter; the whole URI string
         * then goes to the OAuth2Token constructor.
         */
        private OAuth2Token tokenFromUri(final String query) {
            final Uri uri = uriForString(query);
            if (!uri.getQueryParameterNames().isEmpty()) {
                return new OAuth2Token(uri.toString());
            }

            return null;
        }

        /**
         * Runs on the main thread through onPostExecute. Failures are only logged, and a token is
         * passed on only when its access token is non-empty.
         */
        private void handleResult(RequestResult<OAuth2Token> result) {
            super.onPostExecute(result);

            if (GCLoginPreferenceActivity.this == null) {
                return;
            }

            if (result.exception != null) {
                Logger.error(tag, "onPostExecute()", result.exception);

                return;
            }

            OAuth2Token token = result.result;
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                notifyOnTokenRetrieved(token);
            }
        }
    }

}
