/*
 * Runs the OAuth 2 authorization-code login for Google credentials inside a widget preference
 * screen, then hands the token to an embedded login fragment. makeLogin builds the authorization
 * URL with a fresh random state and opens it through OAuth2RedirectActivity. The reply comes back
 * through handleIntent, which checks the state and, on a match, starts GetTokensTask to trade the
 * code for tokens on a background thread. The task accepts a JSON, query-string or URI-shaped
 * response and passes a usable token to LoginFragment, which looks up the email and builds the
 * stored credential setting. The fragment is shown only after both the account and the preference
 * data have loaded.
 */
package com.solnenix.jalvazo.pelraro.config.googleanalytics;

import app.util.FragmentNavigator;
import util.Logger;

import oauth.GoogleOAuth;

import codec.Base64Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.auth.OAuth2RedirectActivity;
import com.solnenix.jalvazo.pelraro.config.general.google.AbstractGoogleCredentialsFragment;
import com.solnenix.jalvazo.pelraro.config.general.google.GoogleCredentialSetting;
import com.solnenix.jalvazo.pelraro.config.general.google.GoogleCredentialSetting2;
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

import org.json.JSONObject;

public final class GALoginPreferenceActivity2 extends WidgetPreferenceActivity implements AbstractGoogleCredentialsFragment.LoginRequestListener {
    private String clientId;
    private String clientSecret;
    private String scope;
    private OAuth2Params oauth2Params;
    /**
     * Set once the preference data arrives. Together with a non-null account it gates
     * showLoginFragment, so whichever of onDataRetrieved and onAccountLoaded runs second is the
     * one that shows the fragment.
     */
    private boolean dataLoaded;
    /**
     * Static, so the expected state is not tied to one activity instance. handleIntent clears it
     * the first time a code arrives, so a second redirect carrying a code finds null and starts no
     * token exchange.
     */
    private static String pendingState;
    /**
     * Caches parsed Uri objects keyed by their source string for parseUriToken. The shown code
     * only adds entries and never removes them.
     */
    private final SimpleArrayMap<String, Uri> uriCache = new SimpleArrayMap<>();

    /**
     * Ensures the requested scope contains the user-info email scope. A null or empty scope
     * becomes just that scope, and a scope that already contains it (a plain substring check) is
     * returned unchanged. Any other scope gets it appended after a space, so "a" becomes "a", a
     * space, then the email scope.
     */
    private String withEmailScope(String str) {
        final String emailScope = "https://www.googleapis.com/auth/userinfo.email";

        boolean hasEmailScope = !TextUtils.isEmpty(str) && str.contains(emailScope);
        if (TextUtils.isEmpty(str)) {
            str = emailScope;
            hasEmailScope = true;
        }
        if (!hasEmailScope) {
            str += " " + emailScope;
        }
        return str;
    }


    /**
     * For the google_analytics_credentials3 schema the redirect is a custom scheme built from the
     * client id by OAuth2TokenValidator.reverseDomainName, followed by "://". Any other schema
     * uses a fixed web address. The token request sends this same value, which OAuth requires to
     * match the one in the authorization request.
     */
    private String buildRedirectUri() {
        return isGoogleAnalyticsCredentials() ? OAuth2TokenValidator.reverseDomainName(clientId) + "://" : "https://developer.vendor.example/redirect";
    }

    /**
     * Returns false while the preference data has not loaded. In that state handleIntent reads the
     * client_id extra and buildRedirectUri picks the web address.
     */
    private boolean isGoogleAnalyticsCredentials() {
        final ActivityWidgetPreference.ActivityPreferenceData data = getPreferenceData();
        return data != null && data.schemaProperty.getObjectClass().equals("google_analytics_credentials3");
    }

    /**
     * Does nothing until both the preference data and the account are available. The fragment
     * arguments capture the clientId, clientSecret and scope held at this moment.
     */
    private void showLoginFragment() {
        if (dataLoaded && getAccountVO() != null) {
            showSupportFragment(new FragmentNavigator.FragmentSpec.FragmentSpecBuilder().
                    setTag("TAG_FRAGMENT_LOGIN").
                    setContainerId(R.id.lm_login_placeholder).
                    setFragmentClass(LoginFragment.class).
                    setArgs(AbstractGoogleCredentialsFragment.createGoogleArgs(getPreferenceData(), getAccountVO(),
                            clientId, clientSecret, scope)).build());

        }
    }

    @Override
    public String getGAScreenName() {
        return "Widget Settings Google Analytics Log In";
    }

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }

    /**
     * There are two entry paths. Intent data with a code query parameter is the redirect back from
     * the authorization page; anything else is a normal launch that carries the client
     * configuration as extras.
     */
    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        final Uri uri = getIntent().getData();
        if (getIntent().getData() != null && uri.getQueryParameter("code") != null) {
            Logger.debug("GALoginPreferenceActivity2", "Code received");
            // Reads the parameters from the EXTRA_OAUTH2_PARAMS extra, the key makeLogin stores
            // them under. GetTokensTask later reads them through paramsOf.
            oauth2Params = intent.getParcelableExtra("EXTRA_OAUTH2_PARAMS");
            // The state is read and cleared before the comparison, so each issued state works
            // once. A null or different state skips the token exchange.
            final String expectedState = pendingState;
            pendingState = null;
            if (expectedState != null && expectedState.equals(uri.getQueryParameter("state"))) {
                new GetTokensTask(GALoginPreferenceActivity2.this, uri.getQueryParameter("code")).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Client settings are taken back from the restored params, and the early return skips
            // the check on the client id extra that a normal launch must pass.
            clientId = oauth2Params.getClientId();
            clientSecret = oauth2Params.getClientSecret();
            scope = oauth2Params.getScope();
            return;
        }
        // Which extra holds the client id depends on the schema. A missing or empty client id
        // fails at once with IllegalArgumentException, while the secret and scope may be null.
        clientId = intent.getStringExtra(isGoogleAnalyticsCredentials() ? "google_client_id" :
                "client_id");
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("EXTRA_CLIENT_ID must not be null or empty");
        }

        clientSecret = intent.getStringExtra("client_secret");
        scope = intent.getStringExtra("scope");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_google_credentials_login);
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        showLoginFragment();
    }

    /**
     * The token is forwarded only when the login placeholder holds a LoginFragment; otherwise it
     * is dropped.
     */
    private void notifyOnTokenRetrieved(final OAuth2Token oAuth2Token) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lm_login_placeholder);
        if (fragment instanceof LoginFragment) {
            GALoginPreferenceActivity2.LoginFragment.pushToken((GALoginPreferenceActivity2.LoginFragment) fragment, oAuth2Token);
        }
    }

    @Override
    protected void onDataRetrieved(ActivityWidgetPreference.ActivityPreferenceData preferenceData) {
        super.onDataRetrieved(preferenceData);
        dataLoaded = true;
        showLoginFragment();
    }

    /**
     * Builds the state value: a JSON object with a type_app marker and a random nonce, serialized
     * with Gson and Base64-encoded. The nonce comes from a random 130-bit number written in base
     * 32, which is at most 26 characters since 130 / 5 = 26. On any failure the state is the
     * current time in milliseconds, which the equality check in handleIntent can still match.
     */
    private String generateAntiForgeryToken() {
        final String antiForgeryTypeApp = "type_app";
        final String analytics = "Analytics";


        String token = "";
        try {
            final Charset charset = Charset.forName("UTF-8");
            final JSONObject json = new JSONObject().put(antiForgeryTypeApp, analytics)
                    .put("nonce", new BigInteger(130, new SecureRandom()).toString(32));
            token = Base64Util.encode(new Gson().toJson(json).getBytes(charset), false);
        } catch (Exception e) {
            token = Long.toString(System.currentTimeMillis());
        }
        return token;
    }

    /**
     * Called through LoginRequestListener. Stores freshly built OAuth2Params in oauth2Params,
     * adding the client secret only when one exists, then opens the authorization URL. The URL
     * asks for offline access and forces the consent prompt, which is what makes Google return a
     * refresh token.
     */
    @Override
    public void makeLogin() {
        final OAuth2Params.Builder builder = new OAuth2Params.Builder();
        if (clientSecret != null) {
            builder.clientSecret(clientSecret);
        }
        oauth2Params = builder
                .responseType("code")
                .authorizationUrl(GoogleOAuth.AUTH_V2_URI.toString())
                .accessTokenUrl(System.getProperty("jalvazo.googleapis.url", "https://www.googleapis.com") + "/oauth2/v4/token")
                .redirectUri("urn:ietf:wg:oauth:2.0:oob")
                .clientId(clientId)
                .scope(withEmailScope(scope))
                .build();

        final Uri.Builder uriBuilder = Uri.parse(oauth2Params.getAuthorizationUrl()).buildUpon();
        uriBuilder.appendQueryParameter("response_type", oauth2Params.getResponseType());
        uriBuilder.appendQueryParameter("access_type", "offline");
        uriBuilder.appendQueryParameter("prompt", "consent");
        uriBuilder.appendQueryParameter("redirect_uri", buildRedirectUri());
        uriBuilder.appendQueryParameter("client_id", oauth2Params.getClientId());
        uriBuilder.appendQueryParameter("scope", oauth2Params.getScope());
        // A new state is stored before the URL is opened and replaces any earlier pending one, so
        // only the latest login attempt can pass the check in handleIntent.
        pendingState = generateAntiForgeryToken();
        uriBuilder.appendQueryParameter("state", pendingState);

        final Intent redirectIntent = new Intent(this, OAuth2RedirectActivity.class);
        // The preference data extra and the params go onto the redirect intent, and the
        // authorization URL becomes its data.
        redirectIntent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA",
                (Parcelable) getIntent().getParcelableExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA"));
        redirectIntent.putExtra("EXTRA_OAUTH2_PARAMS", oauth2Params);
        redirectIntent.setData(uriBuilder.build());
        startActivity(redirectIntent);

    }

    /**
     * Back first closes the login fragment's embedded web view if one is open. It leaves the
     * screen only when there was nothing to close.
     */
    @Override
    public void onBackPressed() {
        boolean closedInnerTab = false;
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN");
        if (fragment instanceof AbstractOAuthLoginFragment) {
            closedInnerTab = ((AbstractOAuthLoginFragment) fragment).closeWebViewIfShown();
        }
        if (!closedInnerTab) {
            super.onBackPressed();
        }
    }

    /**
     * These static accessors let the inner task reach the activity's private params, redirect URI,
     * token delivery and Uri cache.
     */
    private static OAuth2Params paramsOf(GALoginPreferenceActivity2 preferenceActivity2) {
        return preferenceActivity2.oauth2Params;
    }

    private static String redirectUriOf(GALoginPreferenceActivity2 preferenceActivity2) {
        return preferenceActivity2.buildRedirectUri();
    }

    private static void deliverToken(GALoginPreferenceActivity2 preferenceActivity2, OAuth2Token oAuth2Token) {
        preferenceActivity2.notifyOnTokenRetrieved(oAuth2Token);
    }

    private static Uri uriOf(GALoginPreferenceActivity2 preferenceActivity2, String uri) {
        return preferenceActivity2.uriForString(uri);
    }

    /**
     * Parses each distinct string once and reuses the Uri after that. The same response string
     * therefore maps to the same Uri object.
     */
    private Uri uriForString(String uriString) {
        Uri uri = this.uriCache.get(uriString);
        if (uri == null) {
            uri = Uri.parse(uriString);
            this.uriCache.put(uriString, uri);
        }

        return uri;
    }

    /**
     * Exchanges the authorization code for tokens off the main thread. The result comes back on
     * the main thread through onPostExecute, and the task reaches the activity through its
     * inner-class reference.
     */
    private final class GetTokensTask extends AsyncTask<Void, Void, RequestResult<OAuth2Token>> {

        private final String tag;
        private final Context context;
        private final String authCode;

        public GetTokensTask(Context context, String authCode) {
            this.tag = "GetTokensTask";
            this.context = context;
            this.authCode = authCode;
        }

        /**
         * Posts the authorization_code grant form (redirect_uri, client_id, client_secret when
         * present, grant_type, code) to the token URL and turns every outcome into a
         * RequestResult. A transport error or an empty body becomes an exception, a token with an
         * access token becomes the result, and anything else becomes an OAuthException.
         */
        protected RequestResult<OAuth2Token> requestTokens(Void... voids) {
            String strResult;
            RequestResult result = null;
            try {
                final HttpRequestFactory requestFactory = ApiClientFactory.getInstance(this.context).getDefaultRequestFactory();
                final Map params = new ArrayMap(5);
                params.put("redirect_uri", redirectUriOf(GALoginPreferenceActivity2.this));
                params.put("client_id", (paramsOf(GALoginPreferenceActivity2.this)).getClientId());
                if(!TextUtils.isEmpty(paramsOf(GALoginPreferenceActivity2.this).getClientSecret())) {
                    params.put("client_secret", paramsOf(GALoginPreferenceActivity2.this).getClientSecret());
                }

                params.put("grant_type", "authorization_code");
                params.put("code", this.authCode);
                RequestRunner requestRunner = RequestRunner.newBuilder(this.context).transport(requestFactory).method("POST").setUrl((paramsOf(GALoginPreferenceActivity2.this)).getAccessTokenUrl()).responseType(String.class).params(params).prepare().build();
                result = requestRunner.execute();
                // A null result from the runner becomes a bare IOException further down.
                if(result != null) {
                    if(result.exception != null) {
                        result = new RequestResult(result.exception);
                        return result;
                    }

                    if(TextUtils.isEmpty((CharSequence)result.result)) {
                        result = new RequestResult(new NoContentException());
                        return result;
                    }

                    // The body is tried as JSON first, then as a bare query string, then as a full
                    // URI, stopping at the first format that gives a token.
                    OAuth2Token token = this.parseJsonToken((String)result.result);
                    if(token == null) {
                        token = this.parseFragmentToken((String)result.result);
                    }

                    OAuth2Token parsedToken = token;
                    if(token == null) {
                        parsedToken = this.parseUriToken((String)result.result);
                    }

                    if(parsedToken != null && !TextUtils.isEmpty(parsedToken.getAccessToken())) {
                        // The returned lifetime in seconds becomes an absolute epoch second. For
                        // example, 3600 received while the clock reads 1,000,000 seconds is stored
                        // as 1,003,600.
                        Long lifeTime = parsedToken.getExpiresInAsUnixEpoch();
                        if(lifeTime != null) {
                            lifeTime = Long.valueOf(System.currentTimeMillis() / 1000L + lifeTime.longValue());
                            parsedToken.setExpiresInAsUnixEpoch(lifeTime);
                        }

                        result = new RequestResult(parsedToken);
                        return result;
                    }

                    strResult = GALoginPreferenceActivity2.this != null?GALoginPreferenceActivity2.this.getString(R.string.access_token_not_received):"Access token not received";
                    result = new RequestResult(new OAuthException(strResult));
                    return result;
                }

                result = new RequestResult(new IOException());
            } catch (CertificateException e) {
                result = new RequestResult(e);
            }

            return result;
        }


        /**
         * Returns null instead of throwing when the body is not valid JSON or has no content, so
         * the caller can try the next format.
         */
        private OAuth2Token parseJsonToken(String tokenStr) {
            OAuth2Token token = null;
            try {
                token = (OAuth2Token) GsonCodec.fromJson(tokenStr, OAuth2Token.class);
            } catch (JsonSyntaxException e) {
                // skip
            } catch (NoContentException e) {
                // skip
            }
            return token;
        }

        private OAuth2Token parseFragmentToken(String tokenStr) {
            OAuth2Token token = null;
            // a bare query string of URI characters that does not start with '='
            if (tokenStr.indexOf(61) != 0 && tokenStr.matches("(?:(?:[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*")) {
                // Putting a placeholder scheme and host in front turns the bare string into the
                // query part of a URI, whose parameters parseUriToken can then read.
                token = this.parseUriToken("s://h?".concat(tokenStr));
            }

            return token;
        }

        /**
         * A token is built from the whole URI string only when it has at least one query
         * parameter; otherwise this returns null.
         */
        private OAuth2Token parseUriToken(String tokenStr) {
            OAuth2Token token = null;
            final Uri uri = uriOf(GALoginPreferenceActivity2.this, tokenStr);
            if (!uri.getQueryParameterNames().isEmpty()) {
                token = new OAuth2Token(uri.toString());
            }

            return token;
        }

        /**
         * Runs on the main thread. Errors are only logged, and a token is delivered only when its
         * access token is non-empty.
         */
        protected void handleTokenResult(RequestResult<OAuth2Token> result) {
            super.onPostExecute(result);
            if (GALoginPreferenceActivity2.this == null) return;

            if (result.exception != null) {
                Logger.error(this.tag, "onPostExecute()", result.exception);
                return;
            }

            final OAuth2Token token = result.result;
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                deliverToken(GALoginPreferenceActivity2.this, token);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected RequestResult<OAuth2Token> doInBackground(Void... voids) {
            return this.requestTokens(voids);
        }

        @Override
        protected void onPostExecute(RequestResult<OAuth2Token> result) {
            this.handleTokenResult(result);
        }
    }

    /**
     * Login UI for this screen. It receives the token from the activity, starts the email lookup,
     * and builds the credential setting from the user and the token.
     */
    public static final class LoginFragment extends AbstractGoogleCredentialsFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        protected CharSequence getLoginLabel() {
            return getText(R.string.google_analytics_login_label);
        }

        @Override
        protected CharSequence getLoggedInSummary() {
            return getText(R.string.google_logged_in_summary);
        }

        /**
         * The activity calls this static bridge to start the email lookup for a newly obtained
         * token.
         */
        static void pushToken(GALoginPreferenceActivity2.LoginFragment fragment, OAuth2Token oAuth2Token) {
            fragment.fetchEmail(oAuth2Token);
        }

        private void fetchEmail(OAuth2Token oauth2Token) {
            super.startGetEmailTask(oauth2Token);
        }

        /**
         * For the google_analytics_credentials3 schema, matched ignoring case, this builds a
         * GoogleCredentialSetting2 that also carries the google_client_id from the schema;
         * otherwise it builds a plain GoogleCredentialSetting. The user's id is stored as the
         * email, together with the access and refresh tokens.
         */
        @Override
        protected GsonSerializable createCredentialSetting(AbstractOAuthLoginFragment.User user, OAuth2Token token) {
            final ActivityWidgetPreference.ActivityPreferenceData data = getActivityPreferenceData();

            final boolean googleAnalytics = data.schemaProperty.getObjectClass().equalsIgnoreCase("google_analytics_credentials3");
            final GoogleCredentialSetting googleCredentialSetting = googleAnalytics ? new GoogleCredentialSetting2() : new GoogleCredentialSetting();
            googleCredentialSetting.setEmail(user.getId());
            googleCredentialSetting.setAccessToken(token.getAccessToken());
            googleCredentialSetting.setRefreshToken(token.getRefreshToken());
            if (googleAnalytics) {
                final String clientId = (String) data.schemaProperty.get("google_client_id");
                ((GoogleCredentialSetting2) googleCredentialSetting).setClientId(clientId);

            }
            return googleCredentialSetting;
        }

        /**
         * Besides what the base class clears, this removes the account_summary and ga_goal
         * properties, so a chosen account summary or goal does not remain after the authorization
         * data is cleared.
         */
        @Override
        protected void clearAuthorizationData(Map properties) {
            super.clearAuthorizationData(properties);
            properties.remove("account_summary");
            properties.remove("ga_goal");
        }
    }
}
