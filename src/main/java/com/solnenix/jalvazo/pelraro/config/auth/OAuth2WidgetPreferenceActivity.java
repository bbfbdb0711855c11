/*
 * Runs the OAuth2 authorization-code login for a widget settings screen. When an account loads,
 * the activity shows a preference fragment. That fragment's login request calls makeLogin, which
 * opens the authorization URL with a fresh state value through OAuth2RedirectActivity. When an
 * intent returns with a code and the matching state, handleIntent starts GetTokensTask, which
 * POSTs the code to the token URL on a pool thread, parses the reply in one of three formats and
 * hands the token to the fragment. The static pendingState ties the outgoing request to the
 * returning intent, so doAuth must run before a code can be accepted.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.Base64Utils;
import app.util.FragmentNavigator;
import util.Logger;

import codec.Base64Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.TokenAuthOption;
import com.solnenix.jalvazo.utils.gson.GsonCodec;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.Map;

import androidx.collection.ArrayMap;
import collection.UriCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the fragment's LoginListener. The same fragment is looked up by container id when
 * delivering tokens and by TAG_FRAGMENT_OAUTH when handling back presses.
 */
public final class OAuth2WidgetPreferenceActivity extends WidgetPreferenceActivity implements OAuth2WidgetPreferenceFragment.LoginListener {


    private static final String GA_SCREEN_NAME = "Widget Settings OAuth2 Login";
    /**
     * Key for the parcelable this activity was started with. doAuth copies it onto the redirect
     * intent so it travels with the login flow.
     */
    private static final String EXTRA_DATA =
            "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA";
    /**
     * Request code that onActivityResult requires, together with RESULT_OK, before it reads a
     * code.
     */
    private static final int RESULT_ID = 9001;

    private static final String EXTRA_OAUTH2_PARAMS = "EXTRA_OAUTH2_PARAMS";
    private static final String TAG_FRAGMENT_OAUTH = "TAG_FRAGMENT_OAUTH";
    /**
     * Set in handleIntent and never null afterwards, because a missing extra throws there. doAuth
     * and GetTokensTask both read it.
     */
    private OAuth2Params mOAuth2Params;
    /**
     * Shared with GetTokensTask, which fills it from its worker thread through uriForString.
     */
    private final UriCache mUriMap = new UriCache();
    private String TAG = "OAuth2WidgetPreferenceActivity";
    /**
     * Static, so it outlives a recreated activity instance for as long as the class stays loaded.
     * Only one login can be pending at a time, because each doAuth call overwrites it.
     */
    private static String pendingState;

    public OAuth2WidgetPreferenceActivity() {
    }


    private void doAuth() {
        // Starts from the configured authorization URL and appends client_id, redirect_uri,
        // response_type, an optional scope and state as query parameters.
        Uri.Builder builder = Uri.parse(mOAuth2Params.getAuthorizationUrl()).buildUpon();
        builder.appendQueryParameter("client_id", mOAuth2Params.getClientId());
        builder.appendQueryParameter("redirect_uri", mOAuth2Params.getRedirectUri());
        builder.appendQueryParameter("response_type", mOAuth2Params.getResponseType());
        if (mOAuth2Params.getScope() != null) {
            builder.appendQueryParameter("scope", mOAuth2Params.getScope());
        }
        // The value is stored before the intent leaves, so handleIntent can compare the returned
        // state against it.
        pendingState = generateAntiForgeryToken();
        builder.appendQueryParameter("state", pendingState);

        final Intent intent = new Intent(this, OAuth2RedirectActivity.class);
        intent.putExtra(EXTRA_DATA,
                (Parcelable) getIntent().getParcelableExtra(EXTRA_DATA));
        intent.putExtra(EXTRA_OAUTH2_PARAMS, mOAuth2Params);
        // The full authorization URL rides as the intent's data, and the params and original
        // extras ride as extras.
        intent.setData(builder.build());


        startActivity(intent);
    }

    private String generateAntiForgeryToken() {
        try {
            final Charset charset = Charset.forName("UTF-8");
            JSONObject object = new JSONObject();
            object.put("type_app", "YouTube");
            // A 130-bit random number printed in base 32 gives at most 26 digits, since 130 / 5 =
            // 26.
            object.put("nonce", new BigInteger(130, new SecureRandom()).toString(32));
            final byte[] bytes = new com.google.gson.Gson().toJson(object).getBytes(charset);
            return Base64Util.encode(bytes, false);
        } catch (UnsupportedCharsetException | JSONException e) {
            // If building the JSON fails, the state falls back to the current time in milliseconds
            // as a decimal string.
            return Long.toString(System.currentTimeMillis());
        }
    }

    private void notifyOnTokenRetrieved(OAuth2Token token) {
        // Finds the fragment by container id. If something other than
        // OAuth2WidgetPreferenceFragment sits there, the token is dropped silently.
        Fragment receivingFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (receivingFragment instanceof OAuth2WidgetPreferenceFragment) {
            ((OAuth2WidgetPreferenceFragment) receivingFragment).setYoutubeToken(token);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first goes to the login fragment. Only if it reports no open web view does
        // the activity handle back normally.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OAUTH);
        if (fragment instanceof AbstractOAuthLoginFragment && ((AbstractOAuthLoginFragment) fragment).closeWebViewIfShown()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth2);
    }

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }

    @Override
    public String getGAScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The params extra is required. Without it, every later step would dereference null.
        mOAuth2Params = intent.getParcelableExtra(EXTRA_OAUTH2_PARAMS);
        if (mOAuth2Params == null) {
            throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
        } else {
            Uri uridata = getIntent().getData();
            if (getIntent().getData() != null && uridata.getQueryParameter("code") != null) {
                Logger.debug(TAG, "Code received");
                // The expected state is cleared before the comparison, so each state value is
                // accepted at most once. A replayed or second returned intent then finds null and
                // is ignored.
                final String expectedState = pendingState;
                pendingState = null;
                if (expectedState == null || !expectedState.equals(uridata.getQueryParameter("state"))) {
                    Logger.debug(TAG, "State mismatch, code ignored");
                    return;
                }
                // Exactly one option is put in the set: header auth when getTokenHeader is true,
                // otherwise body auth. GetTokensTask checks the set to decide where the client
                // secret goes.
                EnumSet<TokenAuthOption> collections = EnumSet.noneOf(TokenAuthOption.class);
                if (mOAuth2Params.getTokenHeader())
                    collections.add(TokenAuthOption.GET_TOKEN_AUTH_IN_HEADERS);
                else
                    collections.add(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY);

                // The token exchange is network I/O, so it runs on the pool executor rather than
                // the UI thread.
                new GetTokensTask(OAuth2WidgetPreferenceActivity.this, uridata.getQueryParameter("code"), collections).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }


    }

    @Override
    public void makeLogin() {
        doAuth();
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        // The fragment goes into R.id.fragment under TAG_FRAGMENT_OAUTH. This is what lets
        // notifyOnTokenRetrieved and onBackPressed find it later.
        FragmentNavigator.FragmentSpec fragmentSpec = new FragmentNavigator.FragmentSpec.FragmentSpecBuilder().setContainerId(R.id.fragment).setTag(TAG_FRAGMENT_OAUTH).setFragmentClass(OAuth2WidgetPreferenceFragment.class).setArgs(OAuth2WidgetPreferenceFragment.createArgs(getPreferenceData(), account, mOAuth2Params)).build();
        showSupportFragment(fragmentSpec);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK && requestCode == RESULT_ID) {
            // Reads the code from the activity's own intent data rather than from the result
            // intent passed in.
            Uri uridata = getIntent().getData();
            if (uridata.getQueryParameter("code") != null) {
                Logger.debug(TAG, "Code received");
                EnumSet<TokenAuthOption> collections = EnumSet.noneOf(TokenAuthOption.class);
                if (mOAuth2Params.getTokenHeader())
                    collections.add(TokenAuthOption.GET_TOKEN_AUTH_IN_HEADERS);
                else
                    collections.add(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY);

                new GetTokensTask(OAuth2WidgetPreferenceActivity.this, uridata.getQueryParameter("code"), collections).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    /**
     * Exchanges an authorization code for a token. It gets its result as a RequestResult that
     * carries either a token or an exception, never a thrown error.
     */
    private final class GetTokensTask extends AsyncTask<Void, Void, RequestResult<OAuth2Token>> {

        private final String TAG = "GetTokensTask";
        private final Context mContext;
        private final String mCode;
        private final EnumSet<TokenAuthOption> mAuthType;

        /**
         * Without an explicit option, the task defaults to sending the client credentials in the
         * form body.
         */
        public GetTokensTask(Context context, String code) {
            this.mContext = context;
            this.mCode = code;
            this.mAuthType = EnumSet.of(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY);
        }

        public GetTokensTask(Context applicationContext, String code, TokenAuthOption authType) {
            this.mContext = applicationContext;
            this.mCode = code;
            this.mAuthType = EnumSet.of(authType);
        }

        public GetTokensTask(Context applicationContext, String code, EnumSet<TokenAuthOption> authType) {
            this.mContext = applicationContext;
            this.mCode = code;
            this.mAuthType = (authType);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected RequestResult<OAuth2Token> doInBackground(Void... params) {
            try {
                HttpRequestFactory f = ApiClientFactory.getInstance(mContext).getDefaultRequestFactory();
                // Holds the form fields for the token POST: redirect_uri, client_id, an optional
                // client_secret, grant_type and code.
                Map<String, String> output = new ArrayMap<>(5);


                output.put("redirect_uri", mOAuth2Params.getRedirectUri());
                output.put("client_id", mOAuth2Params.getClientId());
                // Only use client_secret as a parameter when it's specified.
                if (!TextUtils.isEmpty(mOAuth2Params.getClientSecret()) && mAuthType.contains(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY)) {
                    output.put("client_secret", mOAuth2Params.getClientSecret());
                }
                output.put("grant_type", "authorization_code");
                output.put("code", mCode);

                RequestRunner.Builder builder = RequestRunner.newBuilder(mContext).setRequestFactory(f).setMethod("POST").setUrl(mOAuth2Params.getAccessTokenUrl()).setResultType(String.class).setFormBody(output).prepare();
                if (mAuthType.contains(TokenAuthOption.GET_TOKEN_AUTH_IN_HEADERS)) {
                    // In header mode the secret is left out of the body and sent as HTTP Basic
                    // credentials instead, as Base64 of "clientId:clientSecret".
                    String access = mOAuth2Params.getClientId() + ":" + mOAuth2Params.getClientSecret();
                    builder.setAuthorization("Basic " + Base64Utils.encodeBase64(access));
                }
                final RequestResult<String>
                        result = builder.build().execute();
                // A null result becomes an IOException, and a transport exception is passed
                // through unchanged. An empty body becomes a NoContentException so the caller
                // always gets a typed failure.
                if (result == null) {
                    return new RequestResult<>(new IOException());
                } else if (result.exception != null) {
                    return new RequestResult<>(result.exception);
                } else {
                    if (TextUtils.isEmpty((CharSequence) result.result)) {
                        return new RequestResult<>(new NoContentException());
                    }

                    // Tries the parsers in order: JSON, then form-encoded, then a full URI. Each
                    // returns null on failure so the next one is tried.
                    OAuth2Token token = this.fromJsonRfc6749Response(result.result);
                    if (token == null) {
                        token = fromFacebookStyleResponse(result.result);
                    }
                    if (token == null) {
                        token = fromUriResponse(result.result);
                    }
                    if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                        // The server's expires_in is relative seconds. It is turned into an
                        // absolute epoch second, so 3600 received at second T is stored as T +
                        // 3600.
                        Long expiresIn = token.getExpiresInAsUnixEpoch();
                        if (expiresIn != null) {
                            long currentTimestampInSeconds = System.currentTimeMillis() / 1000;
                            token.setExpiresInAsUnixEpoch(currentTimestampInSeconds + expiresIn);
                        }

                        return new RequestResult<>(token);
                    } else {
                        // A reply that parses but has no access token becomes an OAuthException
                        // with a localized message.
                        String message = OAuth2WidgetPreferenceActivity.this != null ? OAuth2WidgetPreferenceActivity.this.getString(R.string.error_access_token_not_received) : "Access token not received";
                        return new RequestResult<>(new OAuthException(message));
                    }
                }
            } catch (CertificateException e) {
                // Certificate failures from building the request factory are returned as a failed
                // result rather than thrown.
                return new RequestResult(e);
            }
        }

        @Override
        protected void onPostExecute(RequestResult<OAuth2Token> result) {
            super.onPostExecute(result);
            if (OAuth2WidgetPreferenceActivity.this != null) {
                // Errors are only logged, so the fragment is not told about a failed exchange.
                if (result.exception != null) {
                    Logger.error(TAG, "onPostExecute()", result.exception);
                } else {
                    OAuth2Token token = result.result;
                    // Only a token with a non-empty access token reaches the fragment.
                    if (!TextUtils.isEmpty(token.getAccessToken())) {
                        OAuth2WidgetPreferenceActivity.this.notifyOnTokenRetrieved(token);
                    }
                }
            }
        }

        private OAuth2Token fromJsonRfc6749Response(String data) {
            try {
                // Parse errors and empty input both map to null so the form and URI parsers still
                // get a chance.
                return GsonCodec.fromJson(data, OAuth2Token.class);
            } catch (JsonSyntaxException e) {
                return null;
            } catch (NoContentException e) {

                return null;
            }
        }

        // A form-encoded body is read as the query string of a dummy URI.
        @Nullable
        private OAuth2Token fromFacebookStyleResponse(String data) {
            // A body whose first character has code 61 is rejected outright.
            if (data.indexOf(61) == 0) {
                return null;
            } else {
                // The pattern accepts only URI-safe characters and percent escapes. Any other
                // character, such as a raw space or brace, makes the body fall through to the next
                // parser.
                String test = "(?:(?:[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*";
                if (data.matches(test)) {
                    return fromUriResponse("s://h?" + data);
                }

                return null;
            }
        }

        @Nullable
        private OAuth2Token fromUriResponse(String response) {
            Uri uri = uriForString(response);
            // A reply with no query parameters yields null. Otherwise the token is built from the
            // whole URI string.
            return !uri.getQueryParameterNames().isEmpty() ? new OAuth2Token(uri.toString()) : null;
        }
    }

    private Uri uriForString(String data) {
        // Memoizes Uri.parse by the exact input string, so repeated parses of the same reply reuse
        // one Uri.
        Uri uri = (Uri) mUriMap.get(data);
        if (uri == null) {
            uri = Uri.parse(data);
            mUriMap.put(data, uri);
        }

        return uri;
    }


}
